/*
 * ActionCard builds one card by passing its state and modifiers to
 * JourneysEditorViewImpl.ActionCard, and AddActionRow hands the new-action row to
 * JourneyActionItem. The card's modifiers write back into state shared across the list. A height
 * is stored in cardHeights only when it differs from the cardHeight passed in. The card's position
 * is stored in currentCursorPosition only while draggedItemIndex equals this card's index. The
 * card's focus state drives its highlight.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent

/**
 * The card of one action in the list: it records its height and, while dragged, its position;
 * a tap focuses it.
 */
@Composable
internal fun LazyItemScope.ActionCard(
  viewImpl: JourneysEditorViewImpl,
  actionValue: JourneysEditorViewImpl.ActionData,
  index: Int,
  cardHeight: Int,
  cardHeights: SnapshotStateList<Int>,
  actionCount: Int,
  state: LazyListState,
  focusRequester: FocusRequester,
  draggedItemIndex: MutableIntState,
  currentCursorPosition: MutableState<Offset>,
  scrollOffset: MutableFloatState,
  firstVisible: MutableIntState,
  firstVisibleOffset: MutableIntState,
) {
  // The key is the ActionData value, compared by its data-class equality, so a change in its
  // index, action or text makes a new field state holding the model's text.
  val textState = remember(actionValue) { TextFieldState(actionValue.value) }
  // Starts false each time the card enters composition; onFocusChanged uses hasFocus, so focus on
  // any child of the card counts.
  val isFocused = remember { mutableStateOf(false) }
  // Results are looked up by ActionData equality, so an action whose text has been edited has no
  // entry and shows TestStatus.NONE.
  val result = viewImpl.model.testResults.value[actionValue]
  viewImpl.ActionCard(
    modifier = Modifier
      .onSizeChanged { if (it.height != cardHeight) cardHeights[index] = it.height }
      .onGloballyPositioned { if (draggedItemIndex.intValue == index) currentCursorPosition.value = it.positionInParent() }
      .onFocusChanged { isFocused.value = it.hasFocus }
      .pointerInput(Unit) { TapPointerInputBlock(focusRequester).detect(this) },
    promptTextFieldState = textState,
    testStatus = result?.testStatus ?: JourneysEditorViewImpl.TestStatus.NONE,
    screenshotRows = emptyList<@Composable () -> Unit>(),
    newItemFocusRequester = focusRequester,
    activated = draggedItemIndex.intValue == index,
    isFocused = isFocused.value,
    hasValidationError = actionValue.value.isBlank(),
  )
}

/** The row after the cards for entering a new action. */
@Composable
internal fun LazyItemScope.AddActionRow(viewImpl: JourneysEditorViewImpl, newItemAdded: MutableState<Boolean>) =
  with(JourneyActionItem(viewImpl, newItemAdded)) { invoke() }
