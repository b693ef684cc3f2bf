package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.lazy.LazyListState
import kotlin.ranges.coerceAtLeast

/** Animates the list to the end, using the total item count as the target index. */
suspend fun scrollToLastItem(listState: LazyListState) {
    // coerceAtLeast keeps the target non-negative, so an empty list targets index 0.
    val lastItem = listState.layoutInfo.totalItemsCount.coerceAtLeast(0)
    listState.animateScrollToItem(lastItem, 0)
}
