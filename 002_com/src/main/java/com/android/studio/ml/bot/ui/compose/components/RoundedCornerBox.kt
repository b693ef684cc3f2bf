package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * [content] in a box with a rounded [borderColor] outline, filled with [innerColor] (by default
 * [backgroundColor]); [foregroundColor] is the colour its text is drawn in by the caller's theme.
 */
@Composable
fun RoundedCornerBox(
  foregroundColor: Color = Color.Unspecified,
  borderColor: Color,
  modifier: Modifier = Modifier,
  backgroundColor: Color = Color.Transparent,
  strokeWidth: Dp = 1.dp,
  cornerRadius: Dp = 8.dp,
  innerColor: Color = backgroundColor,
  padding: PaddingValues = PaddingValues(12.dp),
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(cornerRadius)
  Box(modifier.background(innerColor, shape).border(strokeWidth, borderColor, shape).padding(padding)) { content() }
}

/** Keeps the width between [min] and [max]. */
fun Modifier.constrainedWidth(min: Dp, max: Dp): Modifier = widthIn(min, max)
