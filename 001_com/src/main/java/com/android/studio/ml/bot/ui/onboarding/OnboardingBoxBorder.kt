/*
 * Gives onboarding boxes a border whose insets leave room for both the stroke and the padding, and
 * paints an antialiased rounded rectangle inside the component's bounds.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.bot.ui.StudioBotUi
import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.border.AbstractBorder

/** The rounded outline, in the theme's onboarding colour, and the padding of an onboarding page's box. */
class OnboardingBoxBorder : AbstractBorder() {
  override fun getBorderInsets(c: Component, insets: Insets): Insets {
    val padding = StudioBotUi.Metrics.Onboarding.Box.insets
    val stroke = StudioBotUi.Metrics.Onboarding.Box.strokeWidth
    // Each side is padding plus stroke width, so content never overlaps the drawn line.
    insets.set(padding.top + stroke, padding.left + stroke, padding.bottom + stroke, padding.right + stroke)
    return insets
  }

  override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    val g2 = g.create() as Graphics2D
    try {
      val stroke = StudioBotUi.Metrics.Onboarding.Box.strokeWidth.toFloat()
      // Arc sizes are diameters, hence twice the radius.
      val arc = StudioBotUi.Metrics.Onboarding.Box.cornerRadius * 2
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = StudioBotUi.Colors.Onboarding.Box.border()
      g2.stroke = BasicStroke(stroke)
      // The stroke is centred on the path, so a half-stroke offset and a full-stroke shrink keep
      // it inside; e.g. with a 2 px stroke and width 100, the path runs from x+1 to x+99 and the
      // line reaches exactly x to x+100.
      g2.draw(RoundRectangle2D.Float(x + stroke / 2, y + stroke / 2, width - stroke, height - stroke, arc, arc))
    } finally {
      g2.dispose()
    }
  }
}
