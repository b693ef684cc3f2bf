package com.android.studio.ml.bot.ui.compose.shaders

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Whether an effect is drawn. */
enum class EffectVisibility { Visible, Invisible }

private val lightColors = listOf(Color(0xFF4285F4), Color(0xFF9B72CB), Color(0xFFD96570), Color(0xFF4285F4))
private val darkColors = listOf(Color(0xFF669DF6), Color(0xFFB595E0), Color(0xFFE88C94), Color(0xFF669DF6))

/** A sweep of the assistant's colours around the centre, turned by [rotation] (0 to 1, a full turn). */
fun Brush.Companion.thinkGradientSweep(isDark: Boolean, rotation: Float): Brush {
  val colors = if (isDark) darkColors else lightColors
  return sweepGradient((0..24).map { k ->
    val t = ((k / 24f - rotation) % 1f + 1f) % 1f * (colors.size - 1)
    lerp(colors[t.toInt()], colors[minOf(t.toInt() + 1, colors.size - 1)], t - t.toInt())
  })
}
