// Stands in for Jewel's UI basics: orientation and the focus outline.
package org.jetbrains.jewel.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.ui.component.ButtonState

enum class Orientation { Horizontal, Vertical }

/** A 2dp accent outline of [outlineShape] while [state] is focused. */
fun Modifier.focusOutline(state: ButtonState, outlineShape: Shape, alignment: Stroke.Alignment = Stroke.Alignment.Outside): Modifier =
  if (state.focused) border(alignment, 2.dp, SolidColor(Color(0xFF3574F0)), outlineShape) else this
