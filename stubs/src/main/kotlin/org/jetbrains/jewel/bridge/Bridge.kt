// Stands in for Jewel's Swing bridge: AWT colours and insets as Compose values, Swing look-and-feel lookups, the Compose panel.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Dimension
import java.awt.Insets
import javax.swing.SwingUtilities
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

/**
 * A Compose panel showing [content] in the theme variant that matches the Swing panel background. Its preferred size is
 * the size the content asks for, which the panel measures when asked. A content that does not fill the panel can ask
 * for another size with no change of its own laid-out size (one clipped to the panel), so after each change of Compose
 * state and each change of that laid-out size the panel compares the size asked for with the last one and, where it
 * changed, lays its Swing parent out again. The content keeps the panel's constraints.
 */
fun JewelComposePanel(content: @Composable () -> Unit): ComposePanel = ComposePanel().apply {
  val dark = UIManager.getColor("Panel.background")?.toComposeColor()?.isDark() ?: false
  var laidOutSize: IntSize? = null
  var fillsPanel = true
  var wantedSize: Dimension? = null
  var checkPending = false
  fun checkWantedSize() {
    checkPending = false
    if (fillsPanel) return
    val size = preferredSize
    if (size == wantedSize) return
    wantedSize = size
    revalidate()
    repaint()
  }
  fun requestCheck() {
    if (checkPending) return
    checkPending = true
    SwingUtilities.invokeLater(::checkWantedSize)
  }
  setContent {
    OverrideDarkMode(dark) {
      DisposableEffect(Unit) {
        val observer = Snapshot.registerApplyObserver { _, _ -> requestCheck() }
        onDispose { observer.dispose() }
      }
      Layout(content) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints) }
        val width = constraints.constrainWidth(placeables.maxOfOrNull { it.width } ?: 0)
        val height = constraints.constrainHeight(placeables.maxOfOrNull { it.height } ?: 0)
        layout(width, height) {
          placeables.forEach { it.place(0, 0) }
          fillsPanel = width == constraints.maxWidth && height == constraints.maxHeight
          if (laidOutSize != IntSize(width, height)) {
            laidOutSize = IntSize(width, height)
            requestCheck()
          }
        }
      }
    }
  }
}
