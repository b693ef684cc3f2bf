// Stands in for Jewel's component styles of the theme: text field and area, popup container, radio button.
package org.jetbrains.jewel.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

class TextFieldColors(val background: Color, val border: Color, val placeholder: Color)

class TextFieldStyle(val colors: TextFieldColors)

typealias TextAreaStyle = TextFieldStyle

class PopupContainerColors(val background: Color, val border: Color, val shadow: Color)

class PopupContainerMetrics(val cornerSize: Dp, val shadowSize: Dp)

class PopupContainerStyle(val colors: PopupContainerColors, val metrics: PopupContainerMetrics)

class RadioButtonMetrics(val radioButtonSize: DpSize, val iconContentGap: Dp)

class RadioButtonStyle(val metrics: RadioButtonMetrics)

@Composable
private fun color(light: Long, dark: Long) = Color(if (JewelTheme.isDark) dark else light)

val JewelTheme.textFieldStyle: TextFieldStyle
  /**
   * These colours are fixed and chosen by isDark, where Jewel reads the styles the theme provides,
   * so a custom theme's styles are not seen here.
   */
  @Composable get() = TextFieldStyle(TextFieldColors(color(0xFFFFFFFF, 0xFF2B2D30), color(0xFFC9CCD6, 0xFF4E5157), color(0xFF818594, 0xFF6F737A)))

val JewelTheme.textAreaStyle: TextAreaStyle
  @Composable get() = textFieldStyle

val JewelTheme.popupContainerStyle: PopupContainerStyle
  @Composable get() = PopupContainerStyle(
    PopupContainerColors(color(0xFFFFFFFF, 0xFF2B2D30), color(0xFFDFE1E5, 0xFF43454A), color(0x78000000, 0x66000000)),
    PopupContainerMetrics(8.dp, 12.dp),
  )

val JewelTheme.radioButtonStyle: RadioButtonStyle
  get() = RadioButtonStyle(RadioButtonMetrics(DpSize(16.dp, 16.dp), 6.dp))
