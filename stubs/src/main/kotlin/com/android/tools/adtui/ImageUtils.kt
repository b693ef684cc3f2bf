// Stand-in for the host's image helpers.
package com.android.tools.adtui

import java.awt.Dimension
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.InputStream
import javax.imageio.ImageIO

object ImageUtils {
  /** The image in [stream], scaled down (keeping its shape) to fit [size]; an image that fits already is as read. */
  fun readImageAtScale(stream: InputStream, size: Dimension): BufferedImage {
    val image = stream.use { ImageIO.read(it) } ?: error("not an image")
    val scale = minOf(1.0, size.width.toDouble() / image.width, size.height.toDouble() / image.height)
    if (scale == 1.0) return image
    val scaled = BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1), BufferedImage.TYPE_INT_ARGB)
    scaled.createGraphics().apply {
      setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
      drawImage(image, 0, 0, scaled.width, scaled.height, null)
      dispose()
    }
    return scaled
  }
}
