/*
 * Shows a follow-up action as a pill-shaped Swing button that runs the action when clicked. The
 * constructor turns off the default button look and fixes the height. It then registers a click
 * handler that builds an action event and performs the action only when the action's delegate
 * reports it enabled. Painting draws a rounded fill, an outline while enabled and a focus ring,
 * then the label on top. Colors come from provider lambdas called on each paint, and a disabled
 * button uses brighter colors.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.getHorizontal
import com.android.studio.ml.util.onAction
import com.intellij.ide.DataManager
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnActionEventCompat
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.MacUIUtil
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import kotlin.math.roundToInt

class TagActionButton(
  anAction: ActionsPanel.TagAction,
  disposable: Disposable,
  private val foregroundColorProvider: () -> Color = { StudioBotUi.Colors.TagActionButton.foreground() },
  private val backgroundColorProvider: () -> Color = { StudioBotUi.Colors.TagActionButton.background() },
  private val strokeColorProvider: () -> Color = { StudioBotUi.Colors.TagActionButton.border() },
  private val strokeWidth: Int = StudioBotUi.Metrics.TagActionButton.strokeWidth
) : JButton(anAction.templateText) {

  init {
    isBorderPainted = false
    isContentAreaFilled = false
    isOpaque = false
    border = null
    // The height is fixed at 26 scaled pixels because the minimum and maximum heights are equal,
    // and getPreferredSize reuses the minimum height.
    minimumSize = JBDimension(0, 26)
    maximumSize = JBDimension(Int.MAX_VALUE, 26)
    onAction(this, disposable) { event ->
      val dataContext = DataManager.getInstance().getDataContext(event.component)
      // The event takes its data context from the clicked component and carries the place string
      // for follow-up actions.
      val anActionEvent = AnActionEventCompat.createFromInputEvent(
        event,
        "StudioBotFollowUpActions",
        null,
        dataContext,
        false,
        false)
      // When the delegate rejects the event, the click does nothing.
      if (anAction.delegate.isEnabled(anActionEvent)) {
        ActionUtil.performDumbAwareWithCallbacks(anAction, anActionEvent) {
          anAction.actionPerformed(anActionEvent)
        }
      }
    }
  }

  override fun getPreferredSize(): Dimension {
    val textPreferredSize = super.getPreferredSize()
    // The width is capped at the parent's inner width (its width minus horizontal insets). With no
    // parent there is no cap.
    val parentWidth = parent?.run {
      width - insets.run { getHorizontal() }
    } ?: Int.MAX_VALUE
    val width = textPreferredSize.width.coerceAtMost(parentWidth)
    // The preferred size is already scaled and JBUIScale.scale scales again, so scale it back first.
    // Otherwise it is scaled twice. The minimum height is already scaled and is used as is.
    val scaledWidth = (width / JBUIScale.scale(1f)).roundToInt()
    // At scale 2, a 200-pixel width divides down to 100, and JBUIScale.scale brings it back to
    // 200, rounded to a whole pixel.
    return Dimension(JBUIScale.scale(scaledWidth), minimumSize.height)
  }

  override fun paintComponent(g: Graphics) {
    val g2 = g as Graphics2D
    g2.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      RenderingHints.VALUE_ANTIALIAS_ON
    )
    g2.setRenderingHint(
      RenderingHints.KEY_STROKE_CONTROL,
      if (MacUIUtil.USE_QUARTZ) RenderingHints.VALUE_STROKE_PURE else RenderingHints.VALUE_STROKE_NORMALIZE
    )

    // The fill is inset by the focus ring width plus one scaled pixel, so it stays clear of the
    // focus ring painted at the outer edge.
    val focusWidth = DarculaUIUtil.BW.float
    val borderThickness = focusWidth + JBUIScale.scale(1f)
    val w = width.toFloat()
    val h = height.toFloat()
    // An arc equal to the inner height makes the ends fully round. For example, a height of 26
    // with an inset of 3 gives a 20-pixel rectangle and a 20-pixel arc.
    val arc = h - 2 * borderThickness

    val rect = RoundRectangle2D.Float(
      borderThickness,
      borderThickness,
      w - 2 * borderThickness,
      h - 2 * borderThickness,
      arc,
      arc
    )

    g2.paint = backgroundColorProvider().orBrighterIfDisabled()
    g2.fill(rect)

    // Disabled buttons, and a stroke width of zero or less, show only the brightened fill.
    if (isEnabled && strokeWidth > 0) {
      g2.paint = strokeColorProvider()
      g2.stroke = BasicStroke(JBUIScale.scale(strokeWidth.toFloat()))
      g2.draw(rect)
    }

    if (hasFocus()) {
      // Even-odd winding of two nested rounded rectangles fills only the band between them, a ring
      // focusWidth thick.
      val focusBorder = Path2D.Float(Path2D.WIND_EVEN_ODD).apply {
        append(RoundRectangle2D.Float(0f, 0f, w, h, h, h), false)
        append(RoundRectangle2D.Float(focusWidth, focusWidth, w - 2 * focusWidth, h - 2 * focusWidth,
                                      h - 2 * focusWidth, h - 2 * focusWidth), false)
      }
      g2.paint = JBUI.CurrentTheme.Focus.focusColor()
      g2.fill(focusBorder)
    }
    // This is called last so the label text is painted over the custom shapes.
    super.paintComponent(g)
  }

  // The JButton constructor asks for colors before the providers are initialized.
  override fun getForeground(): Color? {
    // Provider colors win over any value set through setForeground.
    return foregroundColorProvider?.invoke()?.orBrighterIfDisabled() ?: super.getForeground()
  }

  override fun getBackground(): Color? {
    return backgroundColorProvider?.invoke()?.orBrighterIfDisabled() ?: super.getBackground()
  }

  private fun Color.orBrighterIfDisabled(): Color = if (isEnabled) this else brighter()
}
