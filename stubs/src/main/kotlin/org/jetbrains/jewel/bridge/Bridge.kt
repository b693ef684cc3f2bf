// Stands in for Jewel's Swing bridge: AWT colours and insets as Compose values, Swing look-and-feel lookups, the Compose panel.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Insets
import javax.swing.UIManager
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode
import org.jetbrains.jewel.ui.component.Typography
import org.jetbrains.jewel.ui.component.copyWithSize
import org.jetbrains.jewel.ui.util.isDark

sealed class JewelBridgeException(message: String) : RuntimeException(message) {
  class KeyNotFoundException(key: String, type: String) : JewelBridgeException("Key '$key' not found in the look and feel as $type")
}

fun java.awt.Color.toComposeColor(): Color = Color(rgb)

fun Insets.toPaddingValues(): PaddingValues = PaddingValues(left.dp, top.dp, right.dp, bottom.dp)

fun retrieveColorOrUnspecified(key: String): Color = UIManager.getColor(key)?.toComposeColor() ?: Color.Unspecified

fun retrieveIntAsDpOrUnspecified(key: String): Dp = (UIManager.get(key) as? Int)?.dp ?: Dp.Unspecified

/** The look and feel's arc (a corner diameter) for [key] as a corner radius, or [default]. */
fun retrieveArcAsCornerSizeOrDefault(key: String, default: CornerSize): CornerSize =
  (UIManager.get(key) as? Int)?.let { CornerSize((it / 2).dp) } ?: default

fun retrieveInsetsAsPaddingValues(key: String): PaddingValues =
  UIManager.getInsets(key)?.toPaddingValues() ?: throw JewelBridgeException.KeyNotFoundException(key, "insets")

@Composable
fun Typography.small(): TextStyle = labelTextStyle().copyWithSize(fontSize = 11.sp)

/** A Compose panel showing [content] in the theme variant that matches the Swing panel background. */
fun JewelComposePanel(content: @Composable () -> Unit): ComposePanel = ComposePanel().apply {
  val dark = UIManager.getColor("Panel.background")?.toComposeColor()?.isDark() ?: false
  setContent { OverrideDarkMode(dark, content) }
}
