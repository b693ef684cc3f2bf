/*
 * Renders the journey's actions as a lazy column with 8 dp padding and 8 dp spacing: one
 * ActionCard per entry of the model's action value list, then a trailing AddActionRow. Each card
 * gets the height and focus requester at its own index, plus the same drag index, cursor position,
 * scroll offset and first-visible state objects as every other card. cardHeights and
 * focusRequesterList must hold at least as many entries as there are actions.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref

/**
 * Lazy list of the journey's action cards, followed by a row for adding a new action.
 *
 * The card lambdas share the drag state, cursor position, scroll offset and
 * first visible item tracking passed in here.
 */
private val journeyActionList = @Composable { modifier: Modifier,
                                 state: LazyListState,
                                 viewImpl: JourneysEditorViewImpl,
                                 cardHeights: Ref.ObjectRef<SnapshotStateList<Int>>,
                                 focusRequesterList: SnapshotStateList<FocusRequester>,
                                 draggedItemIndex: MutableIntState,
                                 currentCursorPosition: MutableState<Offset>,
                                 scrollOffset: MutableFloatState,
                                 firstVisible: MutableIntState,
                                 firstVisibleOffset: MutableIntState,
                                 newItemAdded: MutableState<Boolean> ->
  LazyColumn(
    modifier = modifier.background(Color.Transparent),
    state = state,
    contentPadding = PaddingValues(8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    reverseLayout = false
  ) {
    // Reading the value once gives every card the same list and the same size.
    val actionValues = viewImpl.model.actionValueList.value
    // With a null key, items are keyed by position, so reordering actions moves item state along
    // with the indexes rather than with the actions.
    itemsIndexed(
      items = actionValues,
      key = null
    ) { index, actionValue ->
      ActionCard(viewImpl, actionValue, index,
                 cardHeights.element[index], cardHeights.element, actionValues.size,
                 state, focusRequesterList[index], draggedItemIndex,
        currentCursorPosition, scrollOffset, firstVisible, firstVisibleOffset)
    }

    // The add row is its own item after all cards, at index actionValues.size, so it scrolls with
    // them.
    item {
      AddActionRow(viewImpl, newItemAdded)
    }
  }
}
