package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.journeys.JourneyMenuItemData
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.TestStatus
import com.android.studio.ml.journeys.view.JourneysEditorViewImpl
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.studio.ml.journeys.view.composableutils.TextLayoutResultProvider
import com.android.studio.ml.journeys.view.composableutils.onLazyListItemDraggable
import kotlinx.coroutines.flow.drop
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import com.android.studio.ml.journeys.view.TestResultIcon as ViewTestResultIcon

/** What the action prompts of one journey editor share. */
class JourneyActionPromptsState(
  val model: JourneysEditorViewModel,
  val listener: JourneysEditorViewListener,
  val simpleKeymap: SimpleKeyMap,
  val journeyEditorStyling: JourneyEditorStyling,
)

/** Which prompt takes focus, and where its caret goes: [promptColumnOffset] on its first or last line. */
data class ActionPromptFocus(
  val actionPromptIndex: Int,
  val promptColumnOffset: Int = 0,
  val focusOrigin: Origin = Origin.FromFirstLine,
) {
  enum class Origin { FromFirstLine, FromLastLine }
}

@Composable
fun TestResultIcon(modifier: Modifier, testStatus: TestStatus) =
  Box(modifier) { ViewTestResultIcon(JourneysEditorViewImpl.TestStatus.valueOf(testStatus.name)) }

/**
 * The prompt of the action [text] at [itemIndex]: edits are reported through [onTextChanged], the
 * keymap's keys on the first or last line move to the prompt before or after, Enter splits it in
 * two, and it can be dragged to another place or deleted from its menu.
 */
@Composable
internal fun JourneyActionPrompt(
  actionPromptsState: JourneyActionPromptsState,
  lazyListState: LazyListState,
  itemIndex: Int,
  text: JourneysEditorViewImpl.ActionData,
  focusState: ActionPromptFocus,
  onGotoNextPrompt: (Int) -> Unit,
  onGotoPreviousPrompt: (Int) -> Unit,
  onTextChanged: (TextFieldState) -> Unit,
  onSelected: (Int) -> Unit,
) {
  val model = actionPromptsState.model
  val listener = actionPromptsState.listener
  val keymap = actionPromptsState.simpleKeymap
  val textState = remember(text) { TextFieldState(text.value) }
  val focusRequester = remember { FocusRequester() }
  val hover = remember { MutableInteractionSource() }
  val isHovered by hover.collectIsHoveredAsState()
  var hasFocus by remember { mutableStateOf(false) }
  var layout by remember { mutableStateOf<TextLayoutResultProvider?>(null) }
  val count = model.actionValueList.value.size
  val result = model.testResults.value[text]

  // The first text is the file's own, so only later edits are reported.
  LaunchedEffect(textState) { snapshotFlow { textState.text.toString() }.drop(1).collect { onTextChanged(textState) } }
  // A prompt that already has the focus (the user clicked or typed in it) keeps its caret.
  LaunchedEffect(focusState) {
    if (focusState.actionPromptIndex != itemIndex || hasFocus) return@LaunchedEffect
    focusRequester.requestFocus()
    val r = layout?.textLayoutResult ?: return@LaunchedEffect
    val line = if (focusState.focusOrigin == ActionPromptFocus.Origin.FromLastLine) r.lineCount - 1 else 0
    val caret = minOf(r.getLineStart(line) + focusState.promptColumnOffset, r.getLineEnd(line))
    textState.edit { selection = TextRange(caret) }
  }

  JourneyActionPromptCard(
    modifier = Modifier
      .hoverable(hover)
      .onFocusChanged {
        hasFocus = it.hasFocus
        if (it.hasFocus) {
          onSelected(itemIndex)
          listener.onPromptSelected(itemIndex)
        }
      }
      .onPreviewKeyEvent { e ->
        val r = layout?.textLayoutResult
        if (e.type != KeyEventType.KeyDown || r == null) return@onPreviewKeyEvent false
        val caret = textState.selection.start
        val line = r.getLineForOffset(caret)
        val column = caret - r.getLineStart(line)
        when {
          e.key == keymap.previousPrompt && line == 0 -> true.also { onGotoPreviousPrompt(column) }
          e.key == keymap.nextPrompt && line == r.lineCount - 1 && itemIndex < count - 1 -> true.also { onGotoNextPrompt(column) }
          // Enter splits the action at the caret: the text after it becomes the next action, which takes the focus.
          e.key == Key.Enter -> true.also {
            val after = textState.text.substring(caret)
            textState.edit { replace(caret, length, "") }
            listener.addNewActionWithText(after)
            if (itemIndex < count - 1) listener.moveAction(count, itemIndex + 1)
            onGotoNextPrompt(0)
          }
          else -> false
        }
      }
      // A click anywhere on the action, not only on its text, focuses its text.
      .pointerInput(Unit) { detectTapGestures(onTap = { focusRequester.requestFocus() }) }
      .onLazyListItemDraggable(lazyListState, itemIndex, text, count) { from, to -> listener.moveAction(from, to) },
    journeyEditorStyling = actionPromptsState.journeyEditorStyling,
    textState = textState,
    testStatus = TestStatus.valueOf((result?.testStatus ?: JourneysEditorViewImpl.TestStatus.NONE).name),
    actionPromptIndex = itemIndex,
    actionPromptCount = count,
    showTestScreenshot = true,
    artifactsList = result?.artifacts ?: emptyList(),
    focusRequester = focusRequester,
    isHovered = isHovered,
    hasFocus = hasFocus,
    isDraggable = true,
    menuItems = listOf(JourneyMenuItemData({ listener.removeAction(itemIndex) }, true, AllIconsKeys.General.Remove, "Delete", null, false)),
    onTextLayout = { layout = it },
  )
}
