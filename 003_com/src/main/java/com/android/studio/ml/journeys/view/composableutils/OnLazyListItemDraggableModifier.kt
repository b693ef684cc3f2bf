/*
 * Lets one item of a Compose LazyList be dragged vertically and reports where it was dropped. Each
 * item keeps its own remembered state: the index being dragged, its vertical offset, its position
 * in the parent, and the list's scroll position when the drag began. The offset and zIndex
 * modifiers read that state to draw the dragged item shifted and above its siblings. A drag starts
 * and moves only while the item has focus, and losing focus cancels it. When the drag ends, the
 * offset is measured against the heights of neighbouring visible items to find a target index,
 * which is passed to onItemMoved before the state is reset.
 */
package com.android.studio.ml.journeys.view.composableutils

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex

import com.android.studio.ml.journeys.view.compose.withPrefix
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug

/**
 * Make item inside [LazyList] draggable with respect to other [LazyList]'s items.
 *
 * @param lazyListState The [LazyListState] from LazyList items.
 * @param itemIndex Index of current item to make draggable inside [LazyList].
 * @param itemKey Stable and unique key for the item.
 * @param itemCount The number of items in LazyList.
 * @param onItemMoved Callback to notify the item at [fromIndex] was moved to [toIndex].
 *
 * */
fun Modifier.onLazyListItemDraggable(
  lazyListState: LazyListState,
  itemIndex: Int,
  itemKey: Any,
  itemCount: Int,
  onItemMoved: (fromIndex: Int, toIndex: Int) -> Unit,
): Modifier = composed {
  // The prefix adds itemIndex and itemKey to every debug line, so log output from different items
  // can be told apart.
  val logger =
    Logger.getInstance("onLazyListItemDraggable").withPrefix(
      mapOf(
        "itemIndex" to itemIndex.toString(),
        "itemKey" to itemKey.toString(),
      )
    )
  // -1 means no drag is in progress. Each item remembers its own copy, so this equals itemIndex
  // only in the item whose onDragStart ran.
  var indexOfItemDragged by remember { mutableIntStateOf(-1) }
  // Holds the dragged item's top-left corner relative to its parent. onDrag uses its y value to
  // keep the item inside the list.
  var localPosition by remember { mutableStateOf(Offset.Zero) }
  // Accumulated vertical drag in pixels. Negative values mean the item moved up, and onDragEnd
  // uses the sign to choose a direction.
  var offsetState by remember { mutableFloatStateOf(0f) }
  // This value and the next one record the scroll position at drag start. onDragEnd compares them
  // with the current scroll position to adjust the target index when the list scrolled during the
  // drag.
  var firstVisibleIndex by remember { mutableIntStateOf(0) }
  var firstVisibleItemOffset by remember { mutableIntStateOf(0) }
  var hasFocus by remember { mutableStateOf(false) }
  logger.debug { "indexOfItemDragged=$indexOfItemDragged, localPosition=$localPosition, hasFocus=$hasFocus" }
  // Does nothing unless this item is the one being dragged, so calling it from any callback is
  // harmless.
  fun cancelDragDrop() {
    if (indexOfItemDragged == itemIndex) {
      logger.debug { "cancelDragDrop()" }
      offsetState = 0f
      indexOfItemDragged = -1
      firstVisibleIndex = 0
      firstVisibleItemOffset = 0
    }
  }
  this
    .onFocusChanged {
      logger.debug { "onFocusChanged=$it" }
      // Cancels only on a change from focused to unfocused, not on every focus event.
      if (hasFocus && !it.hasFocus) {
        cancelDragDrop()
      }
      hasFocus = it.hasFocus
    }
    .onGloballyPositioned {
      if (itemIndex == indexOfItemDragged) {
        // Recorded only for the dragged item, because onDrag only needs that item's position.
        localPosition = it.positionInParent()
      }
    }
    .offset {
      if (itemIndex == indexOfItemDragged) {
        IntOffset(0, offsetState.toInt())
      } else {
        IntOffset(0, 0)
      }
    }
    .zIndex(if (itemIndex == indexOfItemDragged) itemCount.toFloat() else 0f)
    .pointerInput(itemKey) {
      detectDragGestures(
        onDragStart = {
          logger.debug { "onDragStart(hasFocus=$hasFocus)" }
          if (hasFocus) {
            indexOfItemDragged = itemIndex
            firstVisibleIndex = lazyListState.firstVisibleItemIndex
            firstVisibleItemOffset = lazyListState.firstVisibleItemScrollOffset
          }
        },
        onDragEnd = {
          logger.debug { "onDragEnd(hasFocus=$hasFocus)" }
          if (hasFocus) {
            val isMovingUp = offsetState < 0f
            // The factor of 0.5 applies to the whole if expression: half of the dragged item's
            // height, with its sign set by the direction. With height 100 and an upward offset of
            // -100, currOffset starts at -50.
            val itemHeight =
              if (isMovingUp) {
                itemLayoutHeight(itemCount, lazyListState, itemIndex, indexOfItemDragged)
              } else {
                -itemLayoutHeight(itemCount, lazyListState, itemIndex, indexOfItemDragged)
              } * 0.5
            var currOffset = offsetState + itemHeight
            var indexDelta = 0

            // This is integer division. With 8 px spacing the threshold margin is 4.
            val spacing = (lazyListState.layoutInfo.mainAxisItemSpacing / 2)
            // Counts how many neighbours the item has passed. A neighbour counts as passed when
            // currOffset goes beyond that neighbour's half-height plus half the spacing. With a
            // neighbour of height 80, -50 < -4 - 40 holds, so one neighbour is passed.
            while (
              (isMovingUp &&
                indexOfItemDragged - indexDelta > 0 &&
                currOffset <
                  -spacing -
                    (itemLayoutHeight(
                      itemCount,
                      lazyListState,
                      itemIndex,
                      indexOfItemDragged - indexDelta - 1,
                    ) / 2)) ||
                (!isMovingUp &&
                  indexOfItemDragged + indexDelta < itemCount - 1 &&
                  currOffset >
                    (spacing +
                      (itemLayoutHeight(
                        itemCount,
                        lazyListState,
                        itemIndex,
                        indexOfItemDragged + indexDelta + 1,
                      ) / 2)))
            ) {
              // Each passed neighbour uses up its height plus the spacing. Continuing the example,
              // -50 + 80 + 8 = 38, and the loop checks the next neighbour from there.
              if (isMovingUp) {
                currOffset +=
                  itemLayoutHeight(
                      itemCount,
                      lazyListState,
                      itemIndex,
                      indexOfItemDragged - indexDelta - 1,
                    )
                    .toDouble() +
                  lazyListState.layoutInfo.mainAxisItemSpacing +
                  if (indexOfItemDragged - indexDelta == 1)
                    // The neighbour just passed is index 0, so the padding before the first item
                    // is counted as well.
                    lazyListState.layoutInfo.beforeContentPadding
                  else 0
              } else {
                currOffset -=
                  itemLayoutHeight(
                      itemCount,
                      lazyListState,
                      itemIndex,
                      indexOfItemDragged + indexDelta + 1,
                    )
                    .toDouble() +
                  lazyListState.layoutInfo.mainAxisItemSpacing +
                  if (indexOfItemDragged + indexDelta == itemCount - 1)
                    // The neighbour just passed is the last index, so the padding after the last
                    // item is counted as well.
                    lazyListState.layoutInfo.afterContentPadding
                  else 0
              }
              indexDelta += 1
            }
            // If the number of neighbours passed plus the scroll change since drag start exceeds
            // the visible item count, the target is computed from the current first visible index
            // instead of the original index. For example, moving up with indexDelta 3,
            // firstVisibleIndex at start 5, now 2, and 5 items visible gives 6 > 5, so newIndex is
            // 2 + 5 - 3 = 4.
            val newIndex =
              if (isMovingUp) {
                val indexExtra =
                  if (lazyListState.firstVisibleItemScrollOffset > firstVisibleItemOffset) 1 else 0
                if (
                  indexDelta + firstVisibleIndex - lazyListState.firstVisibleItemIndex + indexExtra >
                    lazyListState.layoutInfo.visibleItemsInfo.size
                ) {
                  lazyListState.firstVisibleItemIndex +
                    lazyListState.layoutInfo.visibleItemsInfo.size -
                    indexDelta
                } else {
                  indexOfItemDragged - indexDelta
                }
              } else {
                val indexExtra =
                  if (lazyListState.firstVisibleItemScrollOffset < firstVisibleItemOffset) 1 else 0
                if (
                  indexDelta + lazyListState.firstVisibleItemIndex - firstVisibleIndex - indexExtra >
                    lazyListState.layoutInfo.visibleItemsInfo.size
                ) {
                  lazyListState.firstVisibleItemIndex + indexDelta - 1
                } else {
                  indexOfItemDragged + indexDelta
                }
              }
            // The callback fires only for a real drag that changed position, so dropping the item
            // in place reports nothing.
            if (indexOfItemDragged != -1 && newIndex != indexOfItemDragged) {
              onItemMoved(indexOfItemDragged, newIndex)
            }
            // The reset runs whether or not onItemMoved was called, so the next drag starts from
            // clean state.
            indexOfItemDragged = -1
            offsetState = 0f
            firstVisibleIndex = 0
            firstVisibleItemOffset = 0
          } else {
            // If focus was lost before the drag ended, the drop is discarded.
            cancelDragDrop()
          }
        },
        onDragCancel = {
          logger.debug { "onDragCancel(hasFocus=$hasFocus)" }
          cancelDragDrop()
        },
        onDrag = { _, dragAmount ->
          if (hasFocus) {
            // When no drag is in progress, the index is -1 and this height is 0.
            val itemHeight = itemLayoutHeight(itemCount, lazyListState, itemIndex, indexOfItemDragged)
            val scrollAreaSize = itemHeight * 0.5f
            val currItemAdjustedPosition = localPosition.y + offsetState
            // The move is applied only if the item's vertical centre (its top plus half its
            // height) stays inside the visible container. Otherwise this drag delta is ignored.
            if (
              isPositionInView(
                lazyListState,
                currItemAdjustedPosition + dragAmount.y + scrollAreaSize,
              )
            ) {
              offsetState += dragAmount.y
            }
          }
        },
      )
    }
}

/**
 * The allowed range runs from 0 to whichever ends first: the last visible item or the viewport.
 * When the last list item is visible, its size is subtracted from the end, so a position cannot
 * reach into that final item.
 */
private fun isPositionInView(state: LazyListState, position: Float): Boolean {
  val containerStart = 0
  val lastVisibleItemOffset =
    if (state.layoutInfo.visibleItemsInfo.lastOrNull() != null) {
      state.layoutInfo.visibleItemsInfo.lastOrNull()!!.offset +
        state.layoutInfo.visibleItemsInfo.lastOrNull()!!.size
    } else {
      state.layoutInfo.viewportEndOffset
    }
  val containerEnd =
    if (lastVisibleItemOffset < state.layoutInfo.viewportEndOffset) {
      lastVisibleItemOffset
    } else {
      state.layoutInfo.viewportEndOffset
    }
  val actionCardOffset =
    if (
      state.layoutInfo.visibleItemsInfo.lastOrNull() != null &&
        state.layoutInfo.visibleItemsInfo.lastOrNull()!!.index ==
          state.layoutInfo.totalItemsCount - 1 &&
        state.layoutInfo.visibleItemsInfo.lastOrNull() != null
    ) {
      state.layoutInfo.visibleItemsInfo.lastOrNull()!!.size
    } else {
      0
    }
  return position >= containerStart && position <= containerEnd - actionCardOffset
}

// Size of the laid out item at [index]; 0 when [index] is out of range or the item is not visible.
private fun itemLayoutHeight(
  itemCount: Int,
  lazyListState: LazyListState,
  itemIndex: Int,
  index: Int,
): Int {
  if (index !in 0 until itemCount) return 0
  if (lazyListState.layoutInfo.visibleItemsInfo.isEmpty()) return 0
  // Maps a list index to an entry in visibleItemsInfo by subtracting the first visible item's
  // index, assuming the entries are contiguous. With first visible index 4, list index 6 maps to
  // entry 2.
  val baseIndex = lazyListState.layoutInfo.visibleItemsInfo[0].index
  val itemsInfoIndex = index - baseIndex
  if (itemsInfoIndex !in 0 until lazyListState.layoutInfo.visibleItemsInfo.size) return 0
  return lazyListState.layoutInfo.visibleItemsInfo[itemsInfoIndex].size
}
