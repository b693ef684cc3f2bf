/*
 * While the card has focus, adds each vertical drag delta to the shared offset; the horizontal
 * part is ignored.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

class DragMoveAction(
  private val cardHeights: Ref.ObjectRef<SnapshotStateList<Int>>,
  private val view: JourneysEditorViewImpl,
  private val state: LazyListState,
  private val hasFocus: MutableState<Boolean>,
  private val indexDragged: MutableIntState,
  private val localPosition: MutableState<Offset>,
  private val offsetState: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
  override fun invoke(change: PointerInputChange, dragAmount: Offset) {
    if (hasFocus.value) {
      val offset = 0.5f * cardHeights.element[indexDragged.intValue]
      if (
        view.isPositionInView(
          state,
          localPosition.value.y + offsetState.floatValue + dragAmount.y + offset,
        )
      ) {
        // A delta is kept only if the card's local y plus the offset, the delta and half its
        // height still lies in the view; otherwise it is dropped.
        offsetState.floatValue += dragAmount.y
      }
    }
  }
}
