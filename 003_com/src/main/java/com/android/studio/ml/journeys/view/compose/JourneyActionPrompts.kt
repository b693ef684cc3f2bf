/*
 * Renders the editable list of journey action prompts followed by an always-present empty action
 * row, and moves keyboard focus between them. One shared focus state holds the focused prompt
 * index, the caret column and the side of the prompt focus enters from. Prompt callbacks rewrite
 * that state, and its index drives a scroller that brings the row into view. Text edits go to the
 * listener by index, and typing into the empty row either adds an action or rewrites the last one,
 * then focuses the last index.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.studio.ml.journeys.view.composableutils.ensureIndexVisible
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace

import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

@Composable
internal fun JourneyActionPrompts(
  modifier: Modifier = Modifier,
  journeyEditorStyling: JourneyEditorStyling,
  simpleKeymap: SimpleKeyMap,
  model: JourneysEditorViewModel,
  listener: JourneysEditorViewListener,
) {
  val logger = Logger.getInstance("JourneyActionPrompts")
  val lazyListState = rememberLazyListState()

  // Remembered without keys, so it is built once and keeps the model, listener, keymap and styling
  // from the first composition.
  val actionPromptsState = remember {
    JourneyActionPromptsState(model, listener, simpleKeymap, journeyEditorStyling)
  }

  // An index of -1 means no prompt has focus, and the scroller ignores negative indices.
  val actionPromptFocusState = remember { mutableStateOf(ActionPromptFocus(actionPromptIndex = -1)) }
  // Keyed on the focus value, so a new derived state is made on each focus change and reads only
  // the index.
  val visibleItemIndex = remember(actionPromptFocusState.value) {
    derivedStateOf {  actionPromptFocusState.value.actionPromptIndex }
  }

  // The current list size is passed so the scroller can assert that the focused index is in range.
  LazyListVisibleItemScroller(lazyListState, model.actionValueList.value.size, visibleItemIndex.value)

  VerticallyScrollableContainer(scrollState = lazyListState) {
    LazyColumn(
      modifier = modifier.background(Color.Transparent),
      state = lazyListState,
      contentPadding = PaddingValues(0.dp),
      verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
      // Next and previous only add or subtract one with no bounds check: next from item 2 sets
      // index 3, and previous from item 0 sets -1, which the scroller skips.
      itemsIndexed(model.actionValueList.value) { index, actionPrompt ->
        JourneyActionPrompt(
          actionPromptsState = actionPromptsState,
          lazyListState = lazyListState,
          itemIndex = index,
          text = actionPrompt,
          focusState = actionPromptFocusState.value,
          onGotoNextPrompt = { lastLineColumnIndex ->
            logger.debug {
              "onGotoNextPrompt for item $index (lastLineColumnIndex=$lastLineColumnIndex)"
            }
            actionPromptFocusState.value = ActionPromptFocus(
              actionPromptIndex = index + 1,
              promptColumnOffset = lastLineColumnIndex,
              focusOrigin = ActionPromptFocus.Origin.FromFirstLine
            )
          },
          onGotoPreviousPrompt = { firstLineColumnIndex ->
            logger.debug {
              "onGotoPreviousPrompt for item $index (firstLineColumnIndex=$firstLineColumnIndex)"
            }
            actionPromptFocusState.value = ActionPromptFocus(
              actionPromptIndex = index - 1,
              promptColumnOffset = firstLineColumnIndex,
              focusOrigin = ActionPromptFocus.Origin.FromLastLine
            )
          },
          onTextChanged = { textState ->
            logger.trace { "Text changed for item $index (text=\"${textState.text}\")" }
            listener.actionValueUpdated(index, textState.text.toString())
          },
          onSelected = { actionPromptIndex ->
            actionPromptFocusState.value = ActionPromptFocus(
              actionPromptIndex = actionPromptIndex
            )
          })
      }

      // Always display the empty action item at the end.
      item {
        // After the add call, focus goes to the last index of the action list as read at that
        // moment, with the caret after the text typed so far. Keys typed into the empty action
        // before it leaves composition go on in the action that its first key added, in order.
        JourneyEmptyAction(
          context = actionPromptsState,
          onNewActionWithText = { newActionText->
            val actions = actionPromptsState.model.actionValueList.value
            if (actions.isEmpty()) {
              // With no actions yet, the listener creates the first one from the typed text.
              actionPromptsState.listener.addNewActionWithText(newActionText)
            } else {
              // Otherwise the last action's value is replaced in the model first, then the
              // listener is told; with three actions this updates index 2.
              actionPromptsState.model.actionValueList.value = actions.dropLast(1) + actions.last().copy(value = newActionText)
              actionPromptsState.listener.actionValueUpdated(actions.size - 1, newActionText)
            }

            actionPromptFocusState.value = ActionPromptFocus(
              actionPromptIndex = actionPromptsState.model.actionValueList.value.size - 1,
              promptColumnOffset = newActionText.length
            )
          }
        )
      }
    }
  }
}

/**
 * Scrolls the lazy list so the given index is visible whenever that index changes.
 */
@Composable
fun LazyListVisibleItemScroller(
  lazyListState: LazyListState,
  itemCount: Int,
  visibleItemIndex: Int
) {
  val logger = Logger.getInstance("JourneyActionPrompts")
  // Keyed on the index, so each change restarts the effect and cancels any scroll still running
  // for the old index.
  LaunchedEffect(visibleItemIndex) {
    logger.debug { "Visible item index changed to $visibleItemIndex" }

    // Negative indices, such as the initial -1, scroll nothing. The assert only checks the bound
    // when JVM assertions are enabled.
    if (visibleItemIndex >= 0) {
      assert(visibleItemIndex < itemCount)
      lazyListState.ensureIndexVisible(visibleItemIndex)
    }
  }
}
