// Stand-in for the host's CustomLineBorder: solid lines of given (scaled) widths per side.
package com.intellij.ui.border

import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale.scale
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Insets
import javax.swing.border.Border

open class CustomLineBorder(private val color: Color?, top: Int, left: Int, bottom: Int, right: Int) : Border {
  constructor(top: Int, left: Int, bottom: Int, right: Int) : this(null, top, left, bottom, right)

  private val insets = Insets(scale(top), scale(left), scale(bottom), scale(right))

  override fun getBorderInsets(c: Component?) = insets.clone() as Insets
  override fun isBorderOpaque() = true
  override fun paintBorder(c: Component?, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
    g.color = color ?: JBColor.border()
    g.fillRect(x, y, width, insets.top)
    g.fillRect(x, y + height - insets.bottom, width, insets.bottom)
    g.fillRect(x, y, insets.left, height)
    g.fillRect(x + width - insets.right, y, insets.right, height)
  }
}
