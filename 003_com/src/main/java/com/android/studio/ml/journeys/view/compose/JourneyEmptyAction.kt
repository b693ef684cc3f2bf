package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput

import com.android.studio.ml.journeys.TestStatus

/** A UI component that allows the user to add the first action in a journey until one exists. */
@Composable
internal fun JourneyEmptyAction(
    context: JourneyActionPromptsState,
    onNewActionWithText: (String) -> Unit,
) {
    // The prompt exists only while there are no actions; once one is added it leaves composition,
    // which cancels both effects and discards the remembered field state.
    if (context.model.actionValueList.value.isEmpty()) {
        // Hold the UI state for this new item prompt, they don't get modified externally.
        val textState = remember { TextFieldState() }
        // Besides tracking focus, this is passed as the card's hasFocus.
        var hasFocus by remember { mutableStateOf(false) }
        val focusRequester = remember { FocusRequester() }
        // Create a new action as soon as the user enters any text.
        LaunchedEffect(textState) {
            // snapshotFlow emits the current text first, which starts empty, and then only when
            // the text changes.
            snapshotFlow { textState.text.toString() }
                .collect {
                    // Skips the initial empty emission, and a field cleared back to empty.
                    if (it.isNotEmpty()) {
                        onNewActionWithText(it)
                    }
                }
        }
        // Focus the field as soon as it is composed.
        LaunchedEffect(key1 = Unit) { focusRequester.requestFocus() }
        // Clicking anywhere on the background should also focus the text field.
        val modifier =
            Modifier.onFocusChanged {
                    hasFocus = it.hasFocus
                    // Unselect any selected prompt while the empty action has focus
                    if (hasFocus) {
                        // Runs on each focus change that leaves the field focused, not once per
                        // text edit.
                        context.listener.onPromptSelected(null)
                    }
                }
                .pointerInput(Unit) { detectTapGestures(onTap = { focusRequester.requestFocus() }) }
        // Provides an empty interface with only an editable text field until the user commits an
        // action.
        JourneyActionPromptCard(
            modifier = modifier,
            journeyEditorStyling = context.journeyEditorStyling,
            textState = textState,
            testStatus = TestStatus.NONE,
            actionPromptIndex = null,
            actionPromptCount = null,
            artifactsList = emptyList(),
            focusRequester = focusRequester,
            isHovered = false,
            hasFocus = hasFocus,
            isDraggable = false,
            menuItems = null,
        )
    }
}
