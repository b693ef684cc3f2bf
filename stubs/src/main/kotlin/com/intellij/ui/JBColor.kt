// Stand-in for the host's JBColor: a colour with a dark variant, chosen by the brightness of the look and feel's panel background; named colours from its defaults.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor private constructor(private val pick: () -> Color) : Color(0, true) {
  constructor(regular: Color, dark: Color) : this({ if (isBright()) regular else dark })
  constructor(regularRgb: Int, darkRgb: Int) : this(Color(regularRgb), Color(darkRgb))

  override fun getRGB(): Int = pick().rgb

  companion object {
    @JvmField val PanelBackground: Color = namedColor("Panel.background", JBColor(Color(0xF2F2F2), Color(0x3C3F41)))

    @JvmStatic fun isBright(): Boolean {
      val bg = UIManager.getColor("Panel.background") ?: return true
      return bg.red * 299 + bg.green * 587 + bg.blue * 114 >= 128_000
    }

    /** The look and feel's colour for [key] when it has one, else [defaultColor]; read anew each time. */
    @JvmStatic fun namedColor(key: String, defaultColor: Color): JBColor = JBColor { UIManager.getColor(key) ?: defaultColor }
    @JvmStatic fun get(key: String, defaultColor: Color): Color = namedColor(key, defaultColor)
    @JvmStatic fun border(): Color = namedColor("Component.borderColor", JBColor(Color(0xC4C4C4), Color(0x5E6060)))
    /** A colour that stands for a missing one: reading it throws. */
    @JvmStatic fun marker(name: String): JBColor = JBColor { throw AssertionError("Unresolved colour $name") }
  }
}
