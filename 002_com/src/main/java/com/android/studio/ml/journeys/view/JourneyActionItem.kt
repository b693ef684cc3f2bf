/*
 * Renders the blank action card used to type a new action, as a lazy list item. Each text change
 * is sent to a NewActionCollector built from viewImpl and newItemAdded, and taps request focus
 * through the requester handed to the card.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Lazy list item showing the empty [JourneysEditorViewImpl.ActionCard] used to enter a new action.
 */
internal class JourneyActionItem(
  private val viewImpl: JourneysEditorViewImpl,
  private val newItemAdded: MutableState<Boolean>,
) {

  @Composable
  operator fun LazyItemScope.invoke() {
    val textState = remember { TextFieldState("") }
    val isFocused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // Keyed on the remembered textState, so collection runs while the item stays composed;
    // snapshotFlow emits the initial empty text, then each change.
    LaunchedEffect(textState) {
      snapshotFlow { textState.text.toString() }.collect(NewActionCollector<String>(viewImpl, newItemAdded))
    }

    val modifier = Modifier
      .onFocusChanged { focusState ->
        isFocused.value = focusState.hasFocus
        // Only gaining focus calls onPromptSelected with null.
        if (isFocused.value) {
          viewImpl.listener.onPromptSelected(null)
        }
      }
      .pointerInput(Unit) { detectTapGestures(onTap = { focusRequester.requestFocus() }) }

    // Constant arguments keep the card blank, unvalidated and inactive; reading isFocused.value
    // here recomposes it on focus change.
    viewImpl.ActionCard(
      modifier = modifier,
      promptTextFieldState = textState,
      testStatus = JourneysEditorViewImpl.TestStatus.NONE,
      screenshotRows = emptyList<@Composable () -> Unit>(),
      newItemFocusRequester = focusRequester,
      activated = false,
      isFocused = isFocused.value,
      hasValidationError = false)
  }
}
