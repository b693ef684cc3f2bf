package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Triggers a LazyListState to scroll to the last item. */
class ScrollToLastItemAction(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; each call launches its own scroll, cancelled along with scope.
        scope.launch { scrollToLastItem(listState) }
    }
}
