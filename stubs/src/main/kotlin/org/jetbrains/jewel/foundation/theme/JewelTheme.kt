// Stands in for Jewel's theme: light and dark colours, metrics and text styles, chosen by a composition-local dark flag.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LocalDarkMode = staticCompositionLocalOf { false }

class TextColors(val normal: Color, val info: Color)

class GlobalColors(val panelBackground: Color, val text: TextColors)

class GlobalMetrics(val rowHeight: Dp)

object JewelTheme {
  val isDark: Boolean
    @Composable get() = LocalDarkMode.current

  val name: String
    @Composable get() = if (isDark) "Dark" else "Light"

  /**
   * Two fixed palettes picked by the dark flag, whereas Jewel reads the colours its theme provides
   * through composition locals.
   */
  val globalColors: GlobalColors
    @Composable get() =
      if (isDark) GlobalColors(Color(0xFF2B2D30), TextColors(Color(0xFFDFE1E5), Color(0xFF868A91)))
      else GlobalColors(Color(0xFFF7F8FA), TextColors(Color(0xFF000000), Color(0xFF818594)))

  val globalMetrics = GlobalMetrics(24.dp)

  val defaultTextStyle: TextStyle
    @Composable get() = TextStyle(color = globalColors.text.normal, fontSize = 13.sp, lineHeight = 16.sp)

  val editorTextStyle: TextStyle
    @Composable get() = defaultTextStyle.copy(fontFamily = FontFamily.Monospace)
}

/** Shows [content] in the dark (or light) variant of the theme. */
@Composable
fun OverrideDarkMode(darkMode: Boolean, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalDarkMode provides darkMode, content = content)
}
