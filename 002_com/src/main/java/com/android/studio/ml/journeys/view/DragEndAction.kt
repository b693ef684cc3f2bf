/*
 * Finishes a card drag in the journeys list by turning the accumulated vertical offset into a
 * target index. It uses neighbouring card heights and spacing to count how many cards were passed,
 * then checks that count against the visible window and the scroll position saved when the drag
 * began. If the target differs, it focuses that card and asks the listener to move the action,
 * then clears the shared drag state.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import kotlin.jvm.internal.Ref

class DragEndAction(
  private val cardHeights: Ref.ObjectRef<SnapshotStateList<Int>>,
  private val state: LazyListState,
  private val view: JourneysEditorViewImpl,
  private val focusRequesterList: SnapshotStateList<FocusRequester>,
  private val hasFocus: MutableState<Boolean>,
  private val offsetState: MutableFloatState,
  private val indexDragged: MutableIntState,
  private val firstVisibleItemOffset: MutableIntState,
  private val firstVisibleIndex: MutableIntState,
) :
  () -> Unit {
  override fun invoke() {
    if (hasFocus.value) {
      val directionDown = offsetState.floatValue < 0
      var drag =
        if (directionDown) cardHeights.element[indexDragged.intValue] * 0.5
        else -cardHeights.element[indexDragged.intValue] * 0.5
      // Example with every height 100, spacing 10, index 3 and offset -180: drag = 50 - 180 =
      // -130, which is below -5 - 50, so it becomes -130 + 110 = -20; that fails the next test,
      // localIndex ends at 1 and, with no scrolling, newIndex is 2.
      var localIndex = 0
      drag += offsetState.floatValue
      // The index bounds in the loop keep localIndex from carrying the target past the first or
      // last card.
      val gap = state.layoutInfo.mainAxisItemSpacing / 2
      // Count the neighbouring cards the dragged card has moved past
      while (
        (directionDown &&
          indexDragged.intValue - localIndex > 0 &&
          drag < -gap - cardHeights.element[indexDragged.intValue - localIndex] / 2) ||
          (!directionDown &&
            indexDragged.intValue + localIndex < view.model.actionValueList.value.size - 1 &&
            drag > gap + cardHeights.element[indexDragged.intValue + localIndex] / 2)
      ) {
        if (directionDown) {
          drag +=
            cardHeights.element[indexDragged.intValue - localIndex] +
              state.layoutInfo.mainAxisItemSpacing +
              if (indexDragged.intValue - localIndex == 1) {
                // The list's edge padding must also be crossed when the step reaches index 1 or
                // the last index.
                state.layoutInfo.beforeContentPadding
              } else {
                0
              }
        } else {
          drag -=
            cardHeights.element[indexDragged.intValue + localIndex] +
              state.layoutInfo.mainAxisItemSpacing +
              if (indexDragged.intValue + localIndex == view.model.actionValueList.value.size - 1) {
                state.layoutInfo.afterContentPadding
              } else {
                0
              }
        }
        localIndex++
      }
      val newIndex =
        if (directionDown) {
          val adjustment =
            if (state.firstVisibleItemScrollOffset > firstVisibleItemOffset.intValue) {
              1
            } else {
              0
            }
          // If the moved count plus the scroll change since the drag began exceeds the visible
          // item count, the target is taken from the visible window edge.
          if (
            localIndex +
              adjustment +
              firstVisibleIndex.intValue -
              state.firstVisibleItemIndex > state.layoutInfo.visibleItemsInfo.size
          ) {
            state.firstVisibleItemIndex + state.layoutInfo.visibleItemsInfo.size - localIndex
          } else {
            indexDragged.intValue - localIndex
          }
        } else {
          val adjustment =
            if (state.firstVisibleItemScrollOffset < firstVisibleItemOffset.intValue) {
              1
            } else {
              0
            }
          if (
            localIndex +
              state.firstVisibleItemIndex -
              firstVisibleIndex.intValue -
              adjustment > state.layoutInfo.visibleItemsInfo.size
          ) {
            -1 + localIndex + state.firstVisibleItemIndex
          } else {
            localIndex + indexDragged.intValue
          }
        }
      // A drop at the dragged index changes nothing, but the state below is still reset.
      if ((indexDragged.intValue != -1) && newIndex != indexDragged.intValue) {
        focusRequesterList[newIndex].requestFocus()
        view.listener.moveAction(indexDragged.intValue, newIndex)
      }
      // Reset drag variables
      indexDragged.intValue = -1
      offsetState.floatValue = 0f
      firstVisibleIndex.intValue = 0
      firstVisibleItemOffset.intValue = 0
    }
  }
}
