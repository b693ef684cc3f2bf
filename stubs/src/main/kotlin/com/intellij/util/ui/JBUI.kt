// Stand-in for the host's JBUI: scaled sizes, insets and borders, theme keys read from the look and feel's defaults.
package com.intellij.util.ui

import com.intellij.ui.JBColor
import com.intellij.ui.border.CustomLineBorder
import com.intellij.ui.scale.JBUIScale
import java.awt.Color
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

object JBUI {
  @JvmStatic fun scale(i: Int) = JBUIScale.scale(i)
  @JvmStatic fun size(width: Int, height: Int) = JBDimension(width, height)
  @JvmStatic fun insets(top: Int, left: Int, bottom: Int, right: Int) = JBInsets(top, left, bottom, right)
  @JvmStatic fun insets(vertical: Int, horizontal: Int) = JBInsets.create(vertical, horizontal)
  @JvmStatic fun insets(all: Int) = JBInsets.create(all, all)
  /** The look and feel's insets for [key], else [defaultValue]. */
  @JvmStatic fun insets(key: String, defaultValue: JBInsets): JBInsets = UIManager.getInsets(key)?.let { JBInsets.create(it) } ?: defaultValue
  @JvmStatic fun getInt(key: String, defaultValue: Int): Int = (UIManager.get(key) as? Number)?.toInt() ?: defaultValue
  @JvmStatic fun getFloat(key: String, defaultValue: Float): Float = (UIManager.get(key) as? Number)?.toFloat() ?: defaultValue

  object Borders {
    @JvmStatic fun empty(): Border = empty(0)
    @JvmStatic fun empty(all: Int) = empty(all, all, all, all)
    @JvmStatic fun empty(vertical: Int, horizontal: Int) = empty(vertical, horizontal, vertical, horizontal)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border =
      BorderFactory.createEmptyBorder(scale(top), scale(left), scale(bottom), scale(right))
    /** [insets] are already scaled. */
    @JvmStatic fun empty(insets: Insets): Border = BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)
    @JvmStatic fun emptyTop(offset: Int) = empty(offset, 0, 0, 0)
    @JvmStatic fun emptyLeft(offset: Int) = empty(0, offset, 0, 0)
    @JvmStatic fun emptyBottom(offset: Int) = empty(0, 0, offset, 0)
    @JvmStatic fun emptyRight(offset: Int) = empty(0, 0, 0, offset)
    @JvmStatic fun customLine(color: Color, thickness: Int) = customLine(color, thickness, thickness, thickness, thickness)
    @JvmStatic fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border = CustomLineBorder(color, top, left, bottom, right)
    @JvmStatic fun customLineLeft(color: Color) = customLine(color, 0, 1, 0, 0)
    @JvmStatic fun compound(outside: Border?, inside: Border?): Border = BorderFactory.createCompoundBorder(outside, inside)
  }

  object CurrentTheme {
    object Label {
      @JvmStatic fun foreground(): Color = JBColor.namedColor("Label.foreground", JBColor(Color.BLACK, Color(0xBBBBBB)))
    }
    object Focus {
      @JvmStatic fun focusColor(): Color = JBColor.namedColor("Component.focusColor", JBColor(Color(0x97C3F3), Color(0x3D6185)))
    }
  }
}
