/*
 * Paints a border that fills its whole area with a rounded background and, when a stroke width is
 * set, draws an outline over it, with the stroke and corners scaled for the screen by JBUIScale.
 * Both colors are read from their lambdas on every paint.
 */
package com.android.studio.ml.bot.ui

import com.intellij.ui.scale.JBUIScale
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.border.AbstractBorder

/** Paints a rounded rectangle, [cornerRadius] round, filled with [backgroundColor] and outlined [strokeWidth] wide in [strokeColor]; [insets] pad the content. */
open class RoundedRectangleBorder(
  private val insets: Insets,
  private val cornerRadius: Float,
  private val backgroundColor: () -> Color,
  private val strokeColor: () -> Color = backgroundColor,
  private val strokeWidth: Int = 0,
) : AbstractBorder() {
  /**
   * A fresh Insets is returned each call, so a caller that changes the returned object does not
   * change the stored insets.
   */
  override fun getBorderInsets(c: Component?) = Insets(insets.top, insets.left, insets.bottom, insets.right)

  override fun paintBorder(c: Component?, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    val stroke = JBUIScale.scale(strokeWidth.toFloat())
    // The arc is the corner's diameter, twice the radius.
    val arc = JBUIScale.scale(cornerRadius) * 2
    // The shape is inset by half the stroke so the outline, centered on the edge, stays inside the
    // bounds: a stroke of 2 starts the shape at x + 1 and makes it 2 pixels narrower.
    val shape = RoundRectangle2D.Float(x + stroke / 2, y + stroke / 2, width - stroke, height - stroke, arc, arc)
    g2.color = backgroundColor()
    g2.fill(shape)
    // The check uses the unscaled width, so a width of 0 gives a fill with no outline.
    if (strokeWidth > 0) {
      g2.color = strokeColor()
      g2.stroke = BasicStroke(stroke)
      g2.draw(shape)
    }
    g2.dispose()
  }
}
