/*
 * JourneysEditorViewImpl draws a journey preview from the model's values and reports user input to
 * the listener. Content shows only a sync error message or a loading text when either applies.
 * Otherwise it shows the run controls, the name and description fields, and then the action
 * prompts. Field keeps a local text state in step with the file's value and hands that state to an
 * effect that handles edits. ActionCard draws one action's row, coloured by drag, focus and
 * validation state. isPositionInView measures a position against the list's current layout.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.compose.JourneyActionPrompts
import com.android.studio.ml.journeys.view.compose.JourneyEditorStyling
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** The journey file's preview: its name, description and actions to edit, with run controls and test results. */
class JourneysEditorViewImpl(val model: JourneysEditorViewModel, val listener: JourneysEditorViewListener) {
  enum class Action { ACTION }

  /**
   * As a data class it compares by index, action and text, which makes it usable as a key for test
   * results and remembered state.
   */
  data class ActionData(val index: Int, val action: Action, val value: String)

  enum class TestStatus { NONE, LOADING, PASSED, FAILED, CANCELLED, SKIPPED, SCHEDULED }

  /**
   * Pairs an action's status with the artifacts its run produced.
   */
  data class TestResult(val testStatus: TestStatus, val artifacts: List<JourneyActionArtifacts>)

  /**
   * Created once per view, so every recomposition passes the same map to JourneyActionPrompts.
   */
  private val simpleKeyMap = SimpleKeyMap()

  @Composable
  fun Content() {
    /**
     * The action card colours match the background colours ActionCard picks below: blue for
     * dragged or focused, red for a validation error.
     */
    val styling = JourneyEditorStyling(
      JourneyEditorStyling.ActionCard(Color(0x203574F0), Color(0x30E55765), JewelTheme.globalColors.text.info),
      JourneyEditorStyling.Toolbar(JewelTheme.globalColors.text.info.copy(alpha = 0.3f)),
    )
    Column(Modifier.fillMaxSize().background(JewelTheme.globalColors.panelBackground).padding(8.dp), Arrangement.spacedBy(8.dp)) {
      // Returning from the Column lambda leaves the error text as the only content.
      model.syncErrorMessage.value?.let { Text(it); return@Column }
      // Draws the loading text and then returns, so nothing else is shown while loading.
      if (model.isLoading.value) return@Column Text("Loading…")
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DefaultButton(listener::runOnDevice, enabled = model.isRunButtonEnabled.value) { Text("Run") }
        if (model.hasTestResults.value) OutlinedButton(listener::resetTestResults) { Text("Clear results") }
        Text(model.runButtonTooltipText.value, color = JewelTheme.globalColors.text.info)
      }
      Field(model.name.value, "Journey name", JourneyTitleEffect)
      Field(model.description.value, "Description", JourneyDescriptionEffect)
      JourneyActionPrompts(Modifier.fillMaxWidth(), styling, simpleKeyMap, model, listener)
    }
  }

  /** A text field that follows [value] from the file and reports edits through [effect]. */
  @Composable
  private fun Field(value: String, placeholder: String, effect: suspend kotlinx.coroutines.CoroutineScope.(TextFieldState, JourneysEditorViewImpl) -> Unit) {
    // Has no key, so the state is built once from the first value; later values come in through
    // the effect below.
    val state = remember { TextFieldState(value) }
    // Sets the text only when it differs, so a value that echoes what the user just typed leaves
    // the cursor alone. For example, typing "Login" and getting "Login" back from the file does
    // nothing.
    LaunchedEffect(value) { if (state.text.toString() != value) state.setTextAndPlaceCursorAtEnd(value) }
    // Keyed on the state object, so the effect starts once for the field's lifetime.
    LaunchedEffect(state) { effect(state, this@JourneysEditorViewImpl) }
    TextArea(state, Modifier.fillMaxWidth(), placeholder = { Text(placeholder, color = JewelTheme.globalColors.text.info) })
  }

  @Composable
  fun ActionCard(
    modifier: Modifier,
    promptTextFieldState: TextFieldState,
    testStatus: TestStatus,
    screenshotRows: List<@Composable () -> Unit>,
    newItemFocusRequester: FocusRequester,
    activated: Boolean,
    isFocused: Boolean,
    hasValidationError: Boolean,
  ) {
    // The branches are checked in order, so a blank card that is focused or dragged shows blue,
    // not the error red.
    val background = when {
      activated || isFocused -> Color(0x203574F0)
      hasValidationError -> Color(0x30E55765)
      else -> Color.Transparent
    }
    Row(modifier.fillMaxWidth().background(background).padding(4.dp), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
      TestResultIcon(testStatus)
      // The weight makes the text take whatever width remains after the status icon and the
      // screenshots.
      TextArea(promptTextFieldState, Modifier.weight(1f).focusRequester(newItemFocusRequester), undecorated = true)
      screenshotRows.forEach { it() }
    }
  }

  /** Whether [position] lies in the list's visible items, short of the last item when the list's end is showing. */
  fun isPositionInView(state: LazyListState, position: Float): Boolean {
    val info = state.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()
    // The end is the bottom of the last visible item, capped at the viewport's end, or the
    // viewport's end when no item is visible.
    val end = minOf(last?.let { it.offset + it.size } ?: info.viewportEndOffset, info.viewportEndOffset)
    // When the list's final item is visible, its height is excluded. For example, with the last
    // item at offset 400 and height 60 inside a viewport ending at 500, the end is 460 - 60 = 400.
    // Position 350 is in view and 420 is not, and any negative position is out.
    return position >= 0 && position <= end - (if (last != null && last.index == info.totalItemsCount - 1) last.size else 0)
  }
}
