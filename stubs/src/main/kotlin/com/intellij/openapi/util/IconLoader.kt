// Stand-in for the host platform's `IconLoader`: an SVG icon resource as a solid icon of its size and first fill colour; icons through an image filter.
package com.intellij.openapi.util

import com.intellij.openapi.diagnostic.Logger
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.awt.image.FilteredImageSource
import javax.swing.ImageIcon
import com.intellij.ui.icons.RgbImageFilterSupplier
import javax.swing.Icon

object IconLoader {
  /**
   * Unlike the platform, which renders the SVG, this paints a rectangle sized by the first width
   * and height attributes, filled with the first fill colour or left empty.
   */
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

  /** [icon] drawn through the filter of [filterSupplier]. */
  @JvmStatic
  fun filterIcon(icon: Icon, filterSupplier: RgbImageFilterSupplier): Icon {
    val image = BufferedImage(icon.iconWidth.coerceAtLeast(1), icon.iconHeight.coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().also { icon.paintIcon(null, it, 0, 0) }.dispose()
    return ImageIcon(Toolkit.getDefaultToolkit().createImage(FilteredImageSource(image.source, filterSupplier.getFilter())))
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
