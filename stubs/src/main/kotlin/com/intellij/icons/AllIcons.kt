// Stand-in for the host's platform icons: drawn as one glyph, or loaded from their resource paths.
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Close: Icon = Glyph("\u00d7")
    @JvmField val Copy: Icon = Glyph("\u2750")
    @JvmField val Execute: Icon = Glyph("\u25b6")
    @JvmField val QuickfixOffBulb: Icon = IconLoader.getIcon("/actions/quickfixOffBulb.svg", AllIcons::class.java)
  }

  object General {
    @JvmField val Add: Icon = Glyph("+")
    @JvmField val ArrowLeft: Icon = Glyph("\u2190")
    @JvmField val ArrowRight: Icon = Glyph("\u2192")
    @JvmField val ProjectConfigurable: Icon = Glyph("\u2699")
    @JvmField val Remove: Icon = Glyph("\u2212")
    @JvmField val ChevronDown: Icon = Glyph("\u02c5")
    @JvmField val ChevronUp: Icon = Glyph("\u02c4")
    @JvmField val Warning: Icon = Glyph("!")
  }

  object Vcs {
    @JvmField val History: Icon = Glyph("\u27f2")
  }

  /**
   * Draws its character in the component's foreground in a 16 by 16 square, where IntelliJ's
   * AllIcons entries are loaded images.
   */
  private class Glyph(private val glyph: String) : Icon {
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) { c?.let { g.color = it.foreground }; g.drawString(glyph, x + 2, y + 13) }
  }
}
