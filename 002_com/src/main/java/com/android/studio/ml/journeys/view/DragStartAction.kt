package com.android.studio.ml.journeys.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class DragStartAction(
  private val itemIndex: Int,
  private val state: LazyListState,
  private val hasFocus: MutableState<Boolean>,
  private val indexDragged: MutableIntState,
  private val firstVisibleIndex: MutableIntState,
  private val firstVisibleItemOffset: MutableIntState,
) : (Offset) -> Unit {
  /**
   * Starts a drag of this card only while it has focus, keeping the scroll position so the end
   * handler can allow for scrolling during the drag.
   */
  override fun invoke(offset: Offset) {
    if (hasFocus.value) {
      indexDragged.intValue = itemIndex
      firstVisibleIndex.intValue = state.firstVisibleItemIndex
      firstVisibleItemOffset.intValue = state.firstVisibleItemScrollOffset
    }
  }
}
