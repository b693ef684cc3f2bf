/*
 * Builds a bordered notification banner with an icon, an optional bold title, an HTML text pane,
 * an optional close button and a row of action links, in one of four colour variants chosen by the
 * companion factories. The private constructor adds each child with a Role constraint, and
 * BannerLayout uses those roles to compute both the preferred size and the placement. Colours
 * arrive as lambdas that the border, the icon tint filter and the labels read. The title and text
 * properties update their child components directly. A visibility listener on the title forces a
 * relayout, because the layout switches arrangement when the title appears or disappears.
 */
package com.android.studio.ml.bot.ui

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.studio.ml.bot.ui.timeline.SelectableTextPane
import com.android.studio.ml.util.ResponsiveJBLabel
import com.android.studio.ml.util.TintRGBImageFilter
import com.android.studio.ml.util.createTimelineCss
import com.android.studio.ml.util.horizontal
import com.android.studio.ml.util.ifIsVisible
import com.android.studio.ml.util.preferredHeight
import com.android.studio.ml.util.preferredWidth
import com.android.studio.ml.util.removeFirstParagraphTopMargin
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.studio.ml.util.vertical
import com.android.studio.ml.util.whenVisibilityChanges
import com.intellij.codeInsight.codeVision.ui.popup.layouter.bottom
import com.intellij.codeInsight.codeVision.ui.popup.layouter.right
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.util.ScalableIcon
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.components.AnActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.icons.RgbImageFilterSupplier
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.AbstractLayoutManager
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import icons.SmlIcons
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.Insets
import java.awt.image.RGBImageFilter
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.event.HyperlinkListener
import javax.swing.text.html.HTMLEditorKit
import org.jetbrains.annotations.Nls

@StabilityInferred(parameters = 0)
class BannerPanel
/**
 * Private, so every banner comes from a companion factory, which supplies that variant's colour
 * lambdas and corner radius; the remaining parameters default to the shared banner metrics.
 */
private constructor(
  parentDisposable: Disposable,
  icon: Icon,
  foregroundColor: () -> Color,
  private val backgroundColor: () -> Color,
  private val strokeColor: () -> Color,
  private val cornerRadius: Float,
  val tintIcon: Boolean = true,
  @Nls(capitalization = Nls.Capitalization.Sentence) @RichText.Html text: String = "",
  @Nls(capitalization = Nls.Capitalization.Title) title: String? = null,
  onDismiss: ((BannerPanel) -> Unit)? = null,
  private val strokeWidth: Int = StudioBotUi.Metrics.BannerPanel.strokeWidth,
  insets: Insets = StudioBotUi.Metrics.BannerPanel.insets,
  iconTextGapWidth: Int = StudioBotUi.Metrics.BannerPanel.iconTextGap,
  titleTextGapHeight: Int = StudioBotUi.Metrics.BannerPanel.titleTextGap,
  actions: List<AnAction> = emptyList(),
  hyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
  private val fullWidth: Boolean = false,
) : JPanel() {
  private val iconLabel = JBLabel()
  // Renders the HTML body; link clicks go to hyperlinkListener, which is the browser listener
  // unless a factory caller passes another.
  private val textEditorPane =
    SelectableTextPane(hyperlinkListener = hyperlinkListener).apply {
      foreground = foregroundColor()
    }
  private val titleLabel =
    ResponsiveJBLabel("") {
      foreground = foregroundColor()
      font = JBFont.label().deriveFont(Font.BOLD)
    }
  // Only passes this banner to onDismiss; the panel never hides or removes itself, so the callback
  // has to do that.
  private val dismissAction =
    object :
      AnAction(
        SmlBundle.message("sml.studiobot.banner.error.dismiss.action.title"),
        null,
        AllIcons.Actions.Close,
      ) {
      override fun actionPerformed(e: AnActionEvent) {
        onDismiss?.invoke(this@BannerPanel)
      }
    }
  // Visible only when an onDismiss callback was given; while it is hidden, BannerLayout reserves
  // no right-edge width for it.
  private val dismissButton =
    ActionButton(
        dismissAction,
        null,
        "BannerPanel",
        JBDimension(16, 16),
      )
      .apply { isVisible = onDismiss != null }

  // Lays its links out horizontally with 12 between them, and joins the banner only when actions
  // were supplied. With an empty list, BannerLayout's actionPanel slot stays null.
  val actionPanel =
    JPanel().apply {
      layout = HorizontalListLayout(12, this, false)
      isOpaque = false
    }

  // A null or blank title hides the label, which moves BannerLayout from its title arrangement to
  // its text-beside-icon arrangement.
  var title: String?
    get() = titleLabel.text
    set(value) {
      titleLabel.text = value
      titleLabel.isVisible = value?.isNotBlank() == true
    }

  // Writes the HTML straight to the pane; unlike construction, this setter does not call
  // removeFirstParagraphTopMargin.
  var text: String
    get() = textEditorPane.text
    set(value) {
      textEditorPane.text = value
    }

  init {
    // The layout must be installed before the add calls below, because each add hands its Role
    // constraint to the layout manager, and that is how BannerLayout learns which child plays
    // which part.
    layout = BannerLayout(iconTextGapWidth, titleTextGapHeight)
    setPaddingInsets(insets)
    add(iconLabel, BannerLayout.Role.Icon)
    add(textEditorPane, BannerLayout.Role.Text)
    add(titleLabel, BannerLayout.Role.Title)
    add(dismissButton, BannerLayout.Role.Dismiss)
    if (actions.isNotEmpty()) {
      // Each action becomes a link labelled with its template text, or an empty label when the
      // action has none.
      actions.forEach { action -> actionPanel.add(AnActionLink(action, action.templateText ?: "")) }
      add(actionPanel, BannerLayout.Role.Actions)
    }

    isOpaque = false
    iconLabel.icon = tintIfNeeded(icon)
    this.text = text.removeFirstParagraphTopMargin()
    this.title = title

    // Title visibility decides which layout branch runs, so every change to it revalidates and
    // repaints. The listener is tied to parentDisposable.
    titleLabel.whenVisibilityChanges(parentDisposable) { revalidateAndRepaint() }

    // Runs last and sets the pane's font, foreground and timeline style sheet after the text has
    // been assigned.
    updateEditorPaneStyle()
  }

  private fun updateEditorPaneStyle() {
    textEditorPane.font = JBFont.label()
    textEditorPane.foreground = StudioBotUi.Colors.Timeline.Chunk.foreground()

    // The cast requires the pane to use an HTML editor kit; the new style sheet replaces the kit's
    // rules with the timeline CSS.
    val editorKit = textEditorPane.editorKit as HTMLEditorKit
    editorKit.styleSheet = createTimelineCss()
  }

  // Tints with strokeColor, not the foreground colour. The supplier builds a new filter from
  // strokeColor() each time it is asked, so the tint uses the lambda's value at that moment. A
  // null icon, or tintIcon false, returns the icon unchanged.
  private fun tintIfNeeded(icon: Icon?): Icon? =
    if (tintIcon && icon != null) {
      IconLoader.filterIcon(
        icon,
        object : RgbImageFilterSupplier {
          override fun getFilter(): RGBImageFilter = TintRGBImageFilter(strokeColor())
        },
      )
    } else {
      icon
    }

  // Public so callers can change the padding later. Full-width banners draw only top and bottom
  // stroke lines, with a square, unstroked BannerBorder inside for the background and padding.
  // Other banners get one rounded, stroked border. In the full-width case strokeColor() is read
  // once, here.
  fun setPaddingInsets(insets: Insets) {
    border = if (fullWidth) {
      JBUI.Borders.compound(
        JBUI.Borders.customLine(strokeColor(), strokeWidth, 0, strokeWidth, 0),
        BannerBorder(
          backgroundColor,
          strokeColor,
          0,
          insets,
          0f,
        ),
      )
    } else {
      BannerBorder(
        backgroundColor,
        strokeColor,
        strokeWidth,
        insets,
        cornerRadius,
      )
    }
  }

  // Passes its arguments on to RoundedRectangleBorder in that class's parameter order.
  private class BannerBorder(
    backgroundColor: () -> Color,
    strokeColor: () -> Color,
    strokeWidth: Int,
    insets: Insets,
    cornerRadius: Float,
  ) :
    RoundedRectangleBorder(
      insets,
      cornerRadius,
      backgroundColor,
      strokeColor,
      strokeWidth,
    )

  /**
   * Places the icon at the top left and the dismiss button at the top right. With a visible title, the
   * title fills the first row and the text spans the full width below it; otherwise the text sits next
   * to the icon. The actions follow the text in either case.
   */
  internal class BannerLayout(
    private val hGapSize: Int,
    private val vGapSize: Int,
  ) : AbstractLayoutManager() {
    /**
     * Each slot holds the child registered under the matching Role. Both sizing and layout fail
     * fast if icon, text, title or dismiss is missing, while actionPanel may be null.
     */
    var iconLabel: Component? = null
    var textLabel: Component? = null
    var titleLabel: Component? = null
    var dismissButton: Component? = null
    var actionPanel: Component? = null

    enum class Role {
      Icon,
      Text,
      Title,
      Dismiss,
      Actions
    }

    /**
     * Any add without a Role constraint fails the check, including a plain add(component) call.
     */
    override fun addLayoutComponent(comp: Component, constraints: Any?) {
      synchronized(comp.treeLock) {
        check(constraints is Role) { "The only acceptable constraints are provided by the Role enum" }
        when (constraints) {
          Role.Icon -> iconLabel = comp
          Role.Text -> textLabel = comp
          Role.Title -> titleLabel = comp
          Role.Dismiss -> dismissButton = comp
          Role.Actions -> actionPanel = comp
        }
      }
    }

    /**
     * String constraints are rejected so that every child must go through a Role.
     */
    override fun addLayoutComponent(name: String, comp: Component) {
      throw UnsupportedOperationException("Unsupported, use addLayoutComponent(Component, Any?)")
    }

    /**
     * Clears whichever slot holds the component by equality; removing a component that fills no
     * slot throws.
     */
    override fun removeLayoutComponent(comp: Component) {
      synchronized(comp.treeLock) {
        when (comp) {
          iconLabel -> iconLabel = null
          textLabel -> textLabel = null
          titleLabel -> titleLabel = null
          dismissButton -> dismissButton = null
          actionPanel -> actionPanel = null
          else -> error("Trying to remove unknown component: $comp")
        }
      }
    }

    /**
     * Sums three stacked rows: the title or text beside the icon, then the full-width text when a
     * title is shown, then the actions. Dismiss width is added on the right.
     */
    override fun preferredLayoutSize(parent: Container): Dimension {
      synchronized(parent.treeLock) {
        val insets = parent.insets
        val iconPrefSize = checkNotNull(iconLabel) { "Missing icon component" }.preferredSize
        val textPrefSize = checkNotNull(textLabel) { "Missing text component" }.preferredSize
        val title = checkNotNull(titleLabel) { "Missing title component" }
        val titlePrefSize = title.ifIsVisible { title.preferredSize }
        val dismiss = checkNotNull(dismissButton) { "Missing dismiss component" }
        val dismissPrefSize = dismiss.preferredSize
        // Gaps are scaled for the display here; the stored values are unscaled.
        val hGapSize = JBUIScale.scale(hGapSize)

        val dismissWidth = dismiss.ifIsVisible { hGapSize + dismissPrefSize.width }
        val dismissHeight = dismiss.ifIsVisible { dismissPrefSize.height }
        val actionContainerWidth = actionPanel?.preferredWidth() ?: 0
        val actionContainerHeight = actionPanel?.preferredHeight() ?: 0
        // With a title, the text moves to the second row, so the first row measures the title
        // instead.
        val firstRowTextWidth = if (title.isVisible) titlePrefSize.width else textPrefSize.width
        val firstRowWidth = iconPrefSize.width + hGapSize + firstRowTextWidth
        val secondRowWidth = title.ifIsVisible { textPrefSize.width }
        val thirdRowWidth = actionPanel.ifIsVisible { actionContainerWidth }
        val firstRowHeight = if (title.isVisible) titlePrefSize.height else textPrefSize.height
        val secondRowHeight = title.ifIsVisible { JBUIScale.scale(vGapSize) + textPrefSize.height }
        val thirdRowHeight = actionPanel.ifIsVisible { JBUIScale.scale(vGapSize) + actionContainerHeight }

        // Example at scale 1: icon 16x16, gaps 8 and 4, title 100x20, text 200x40, actions 150x30,
        // dismiss 16x16. Width is insets.horizontal + max(124, 200, 150) + 24 = insets.horizontal
        // + 224. Height is insets.vertical + max(16, 20 + 44 + 34, 16) = insets.vertical + 98.
        return Dimension(
          /* width = */ insets.horizontal +
            maxOf(firstRowWidth, secondRowWidth, thirdRowWidth) +
            dismissWidth, /* height = */
          insets.vertical +
            maxOf(iconPrefSize.height, firstRowHeight + secondRowHeight + thirdRowHeight, dismissHeight),
        )
      }
    }

    /**
     * Places each child with setBounds from the parent's actual width rather than from the
     * preferred sizes computed above.
     */
    override fun layoutContainer(parent: Container) {
      synchronized(parent.treeLock) {
        val insets = parent.insets
        val icon = checkNotNull(iconLabel) { "Missing icon component" }
        val iconSize = icon.preferredSize
        icon.setBounds(insets.left, insets.top, iconSize.width, iconSize.height)
        val hGapSize = JBUIScale.scale(hGapSize)
        val dismiss = checkNotNull(dismissButton) { "Missing dismiss component" }
        val dismissPrefWidth = dismiss.preferredWidth()
        val dismissWidth = if (dismiss.isVisible) hGapSize + dismissPrefWidth else 0
        // Example: width 300, insets.horizontal 20, gap 8, icon 16, visible dismiss 16 gives 300 -
        // 20 - 8 - 16 - 24 = 232 beside the icon, and 280 for the full-width rows.
        val availableFirstRowWidth =
          parent.width -
            insets.horizontal -
            hGapSize -
            iconSize.width -
            dismissWidth
        val availableSecondRowWidth = parent.width - insets.horizontal

        val title = checkNotNull(titleLabel) { "Missing title component" }
        val text = checkNotNull(textLabel) { "Missing text component" }
        if (title.isVisible) {
          // The width is set before preferredSize is read, so the preferred height is computed at
          // the width the label will actually have.
          title.size = Dimension(availableFirstRowWidth, title.height)
          title.setBounds(
            icon.bounds.right + hGapSize,
            insets.top,
            availableFirstRowWidth,
            title.preferredSize.height,
          )

          if (dismiss.isVisible) {
            // Pinned to the top-right corner inside the insets, in both branches.
            dismiss.setBounds(
              parent.width - insets.right - dismissPrefWidth,
              insets.top,
              dismissPrefWidth,
              dismiss.preferredHeight(),
            )
          }

          // Same reason as for the title: the HTML pane's preferred height depends on its width,
          // so the width is fixed first.
          text.size = Dimension(availableSecondRowWidth, text.height)
          // Text starts below the lowest of the icon, the title and a visible dismiss button, so a
          // tall icon or button never overlaps it.
          val bottom =
            maxOf(
              icon.bounds.bottom,
              dismiss.ifIsVisible { dismiss.bounds.bottom },
              title.bounds.bottom,
            ) + JBUIScale.scale(vGapSize)
          text.setBounds(
            /* x = */ insets.left,
            /* y = */ bottom,
            /* width = */ availableSecondRowWidth,
            /* height = */ text.preferredSize.height,
          )

          if (actionPanel != null) {
            // Below a title, the actions line up with the full-width text.
            actionPanel?.setBounds(
              insets.left,
              text.bounds.bottom + JBUIScale.scale(vGapSize),
              availableSecondRowWidth,
              actionPanel?.preferredHeight() ?: 0,
            )
          }
        } else {
          // Without a title, the text takes the first-row width beside the icon. The width is set
          // first so the wrapped height is correct.
          text.size = Dimension(availableFirstRowWidth, text.height)
          text.setBounds(
            icon.bounds.right + hGapSize,
            insets.top,
            availableFirstRowWidth,
            text.preferredSize.height,
          )

          if (dismiss.isVisible) {
            dismiss.setBounds(
              parent.width - insets.right - dismissPrefWidth,
              insets.top,
              dismissPrefWidth,
              dismiss.preferredHeight(),
            )
          }

          if (actionPanel != null) {
            // The actions go below the lowest of the icon, the text and the dismiss button,
            // aligned with the text column rather than the panel's left inset.
            val bottom =
              maxOf(
                icon.bounds.bottom,
                dismiss.ifIsVisible { dismiss.bounds.bottom },
                text.bounds.bottom,
              ) + JBUIScale.scale(vGapSize)
            actionPanel?.setBounds(
              icon.bounds.right + hGapSize,
              bottom,
              availableFirstRowWidth,
              actionPanel?.preferredHeight() ?: 0,
            )
          }
        }
      }
    }
  }

  companion object {
    /**
     * Info banners accept a title and by default leave their icon untinted.
     */
    fun createInfoVariant(
      disposable: Disposable,
      @Nls(capitalization = Nls.Capitalization.Sentence) @RichText.Html text: String,
      @Nls(capitalization = Nls.Capitalization.Title) title: String? = null,
      icon: Icon = SmlIcons.ErrorOutline as ScalableIcon,
      tintIcon: Boolean = false,
      onDismiss: ((BannerPanel) -> Unit)? = null,
      fullWidth: Boolean = false,
      actions: List<AnAction> = emptyList(),
      hyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
    ): BannerPanel =
      BannerPanel(
        parentDisposable = disposable,
        icon = icon,
        foregroundColor = StudioBotUi.Colors.BannerPanel.Info.foreground,
        backgroundColor = StudioBotUi.Colors.BannerPanel.Info.background,
        strokeColor = StudioBotUi.Colors.BannerPanel.Info.border,
        cornerRadius = StudioBotUi.Metrics.BannerPanel.Info.cornerRadius,
        tintIcon = tintIcon,
        text = text,
        title = title,
        onDismiss = onDismiss,
        actions = actions,
        hyperlinkListener = hyperlinkListener,
        fullWidth = fullWidth,
      )

    /**
     * Notice banners accept a title and, unlike the other variants, tint their icon with the
     * stroke colour by default.
     */
    fun createNoticeVariant(
      disposable: Disposable,
      @Nls(capitalization = Nls.Capitalization.Sentence) @RichText.Html text: String,
      @Nls(capitalization = Nls.Capitalization.Title) title: String? = null,
      icon: Icon = AllIcons.Actions.QuickfixOffBulb as ScalableIcon,
      tintIcon: Boolean = true,
      onDismiss: ((BannerPanel) -> Unit)? = null,
      fullWidth: Boolean = false,
      actions: List<AnAction> = emptyList(),
      hyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
    ): BannerPanel =
      BannerPanel(
        parentDisposable = disposable,
        icon = icon,
        foregroundColor = StudioBotUi.Colors.BannerPanel.Notice.foreground,
        backgroundColor = StudioBotUi.Colors.BannerPanel.Notice.background,
        strokeColor = StudioBotUi.Colors.BannerPanel.Notice.border,
        cornerRadius = StudioBotUi.Metrics.BannerPanel.Notice.cornerRadius,
        tintIcon = tintIcon,
        text = text,
        title = title,
        onDismiss = onDismiss,
        actions = actions,
        hyperlinkListener = hyperlinkListener,
        fullWidth = fullWidth,
      )

    /**
     * Error banners take no title, so they always use the layout that puts the text beside the
     * icon.
     */
    fun createErrorVariant(
      disposable: Disposable,
      @Nls(capitalization = Nls.Capitalization.Sentence) @RichText.Html text: String,
      icon: Icon = SmlIcons.Error,
      tintIcon: Boolean = false,
      onDismiss: ((BannerPanel) -> Unit)? = null,
      actions: List<AnAction> = emptyList(),
      fullWidth: Boolean = false,
      hyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
    ): BannerPanel =
      BannerPanel(
        parentDisposable = disposable,
        icon = icon,
        foregroundColor = StudioBotUi.Colors.BannerPanel.Error.foreground,
        backgroundColor = StudioBotUi.Colors.BannerPanel.Error.background,
        strokeColor = StudioBotUi.Colors.BannerPanel.Error.border,
        cornerRadius = StudioBotUi.Metrics.BannerPanel.Error.cornerRadius,
        tintIcon = tintIcon,
        text = text,
        onDismiss = onDismiss,
        actions = actions,
        hyperlinkListener = hyperlinkListener,
        fullWidth = fullWidth,
      )

    /**
     * Like the error variant, warning banners take no title, so they always use the layout that
     * puts the text beside the icon.
     */
    fun createWarningVariant(
      disposable: Disposable,
      @Nls(capitalization = Nls.Capitalization.Sentence) @RichText.Html text: String,
      icon: Icon = SmlIcons.Warning,
      tintIcon: Boolean = false,
      onDismiss: ((BannerPanel) -> Unit)? = null,
      actions: List<AnAction> = emptyList(),
      fullWidth: Boolean = false,
      hyperlinkListener: HyperlinkListener = BrowserHyperlinkListener.INSTANCE,
    ): BannerPanel =
      BannerPanel(
        parentDisposable = disposable,
        icon = icon,
        foregroundColor = StudioBotUi.Colors.BannerPanel.Warning.foreground,
        backgroundColor = StudioBotUi.Colors.BannerPanel.Warning.background,
        strokeColor = StudioBotUi.Colors.BannerPanel.Warning.border,
        cornerRadius = StudioBotUi.Metrics.BannerPanel.Warning.cornerRadius,
        tintIcon = tintIcon,
        text = text,
        onDismiss = onDismiss,
        actions = actions,
        hyperlinkListener = hyperlinkListener,
        fullWidth = fullWidth,
      )
  }
}
