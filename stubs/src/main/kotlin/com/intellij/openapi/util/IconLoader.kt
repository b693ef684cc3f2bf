// Stand-in for the host platform's `IconLoader`: an SVG icon resource as a solid icon of its size and first fill colour.
package com.intellij.openapi.util

import com.intellij.openapi.diagnostic.Logger
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object IconLoader {
  @JvmStatic
  fun getIcon(path: String, aClass: Class<*>): Icon {
    val svg = aClass.getResource(path)?.readText()
    if (svg == null) {
      Logger.getInstance(IconLoader::class.java).warn("Icon not found: $path")
      return SolidIcon(16, 16, null)
    }
    fun attr(name: String) = Regex("""\s$name="#?([\w.]+)""").find(svg)?.groupValues?.get(1)
    return SolidIcon(
      attr("width")?.toDouble()?.toInt() ?: 16,
      attr("height")?.toDouble()?.toInt() ?: 16,
      attr("fill")?.let { Color(it.toInt(16)) },
    )
  }

  private class SolidIcon(private val width: Int, private val height: Int, private val color: Color?) : ScalableIcon {
    override fun getIconWidth() = width

    override fun getIconHeight() = height

    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      if (color == null) return
      g.color = color
      g.fillRect(x, y, width, height)
    }
  }
}
