// Stands in for Jewel's modifiers: an aligned brush border and hover tracking.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.Stroke.Alignment

/** A [shape] outline of [width] drawn inside, on or outside the bounds as [alignment] says. */
fun Modifier.border(alignment: Alignment, width: Dp, brush: Brush, shape: Shape): Modifier = drawBehind {
  val w = width.toPx()
  if (w <= 0f) return@drawBehind
  val inset = when (alignment) { Alignment.Inside -> w / 2; Alignment.Center -> 0f; Alignment.Outside -> -w / 2 }
  translate(inset, inset) {
    drawOutline(shape.createOutline(size.copy(size.width - 2 * inset, size.height - 2 * inset), layoutDirection, this), brush, style = Stroke(w))
  }
}

fun Modifier.onHover(onHover: (Boolean) -> Unit): Modifier = pointerInput(onHover) {
  awaitPointerEventScope {
    while (true) {
      when (awaitPointerEvent().type) {
        PointerEventType.Enter -> onHover(true)
        PointerEventType.Exit -> onHover(false)
      }
    }
  }
}
