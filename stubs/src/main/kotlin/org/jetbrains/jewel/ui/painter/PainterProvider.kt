// Stands in for Jewel's painter providers: an SVG resource as a Compose painter.
package org.jetbrains.jewel.ui.painter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter

interface PainterProvider {
  @Composable fun getPainter(): State<Painter>
}

/** The SVG at [path] from [iconClass]'s class loader; nothing is drawn where there is none. */
@Composable
fun rememberResourcePainterProvider(path: String, iconClass: Class<*>): PainterProvider =
  remember(path, iconClass) {
    object : PainterProvider {
      @Composable
      override fun getPainter(): State<Painter> {
        val density = LocalDensity.current
        return remember(density) {
          val svg = (iconClass.classLoader ?: ClassLoader.getSystemClassLoader()).getResourceAsStream(path.removePrefix("/"))
          mutableStateOf(svg?.use { loadSvgPainter(it, density) } ?: ColorPainter(Color.Transparent))
        }
      }
    }
  }
