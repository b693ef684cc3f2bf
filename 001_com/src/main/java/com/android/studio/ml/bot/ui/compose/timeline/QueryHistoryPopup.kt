/*
 * Drives the query history popup's list. When the popup opens, it jumps to the newest entry and
 * takes focus. As the selection changes, it animates that entry into view. Each row is one
 * ellipsized line whose click stores its index as the HistoryPopupController's selected index.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import org.jetbrains.jewel.ui.component.Text

/** Focuses the query history list as it opens, its newest entry in view. */
internal suspend fun focusOnOpen(focusRequester: FocusRequester, entries: List<QueryBoxState.HistoryEntry>, state: LazyListState) {
  // On an empty list lastIndex is -1, so the scroll is skipped; scrollToItem jumps without
  // animating.
  if (entries.isNotEmpty()) state.scrollToItem(entries.lastIndex)
  // Focus is requested even when there are no entries.
  focusRequester.requestFocus()
}

/** Brings the entry at [index] into view. */
internal suspend fun scrollToSelectedEntry(index: Int, entries: List<QueryBoxState.HistoryEntry>, state: LazyListState) {
  // An index outside the entries, such as -1 or entries.size, leaves the scroll position
  // unchanged.
  if (index in entries.indices) state.animateScrollToItem(index)
}

/** A row per entry; clicking a row selects it. */
internal fun historyPopupItems(entries: List<QueryBoxState.HistoryEntry>, controller: HistoryPopupController): LazyListScope.() -> Unit = {
  itemsIndexed(entries) { index, entry ->
    Text(
      entry.query,
      Modifier.fillMaxWidth().selectable(index == controller.selectedIndex) { controller.selectedIndex = index },
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}
