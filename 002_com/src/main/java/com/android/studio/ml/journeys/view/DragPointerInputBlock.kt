/*
 * Runs drag detection for one card, with start, move and end handlers built around the same
 * mutable state objects. Because they share indexDragged, offsetState, firstVisibleIndex and
 * firstVisibleItemOffset, values written during a drag reach the end handler, which turns them
 * into a drop position and then resets them.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

class DragPointerInputBlock(
  private val itemIndex: Int,
  private val state: LazyListState,
  private val hasFocus: MutableState<Boolean>,
  private val indexDragged: MutableIntState,
  private val firstVisibleIndex: MutableIntState,
  private val firstVisibleItemOffset: MutableIntState,
  private val cardHeights: Ref.ObjectRef<SnapshotStateList<Int>>,
  private val view: JourneysEditorViewImpl,
  private val focusRequesterList: SnapshotStateList<FocusRequester>,
  private val offsetState: MutableFloatState,
  private val localPosition: MutableState<Offset>,
) {
  /**
   * Suspends in detectDragGestures while the pointer input scope is active; each drag runs
   * onDragStart, then repeated onDrag calls, then onDragEnd, and the move and end handlers do
   * nothing unless hasFocus is true.
   */
  suspend fun detect(scope: PointerInputScope) {
    scope.detectDragGestures(
      onDragStart =
        DragStartAction(
          itemIndex,
          state,
          hasFocus,
          indexDragged,
          firstVisibleIndex,
          firstVisibleItemOffset,
        ),
      onDragEnd =
        DragEndAction(
          cardHeights,
          state,
          view,
          focusRequesterList,
          hasFocus,
          offsetState,
          indexDragged,
          firstVisibleItemOffset,
          firstVisibleIndex,
        ),
      onDrag =
        DragMoveAction(
          cardHeights,
          view,
          state,
          hasFocus,
          indexDragged,
          localPosition,
          offsetState,
        ),
    )
  }
}
