/*
 * Renders the query history popup as a focusable, scrollable list whose scroll position follows
 * the controller's selected index. Implementing a composable function type lets an instance be
 * passed wherever a composable lambda is expected. On first composition it focuses the list; after
 * that, each change of selected index launches a scroll to that entry.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState

/**
 * The given LazyListState drives the list and is also handed to both effects, so focusing and
 * scrolling act on the same list.
 */
internal class HistoryPopupContent(
  private val entries: List<QueryBoxState.HistoryEntry>,
  private val state: LazyListState,
  private val controller: HistoryPopupController,
) : @Composable () -> Unit {

  @Composable
  override fun invoke() {
    // The requester is remembered so the instance attached to the list stays the one handed to
    // focusOnOpen across recompositions.
    val focusRequester = remember { FocusRequester() }

    // Focus the list when it opens.
    LaunchedEffect(Unit) { focusOnOpen(focusRequester, entries, state) }
    // Scroll to the selected entry whenever the selected index changes.
    val lastResolvedIndex = controller.selectedIndex
    // Keying on the index cancels any running scroll when the selection changes again and starts
    // one for the new index.
    LaunchedEffect(lastResolvedIndex) {
      scrollToSelectedEntry(lastResolvedIndex, entries, state)
    }

    // Item content is remembered by entries and controller, so it is rebuilt only when one of
    // those changes.
    LazyColumn(
      contentPadding = PaddingValues(start = 4.dp, bottom = 4.dp),
      state = state,
      modifier =
        Modifier.fillMaxWidth()
          .focusRequester(focusRequester)
          .selectableGroup()
          .testTag("chat.timeline.content.queryHistoryPopup.list"),
      content = remember(entries, controller) { historyPopupItems(entries, controller) },
    )
  }
}
