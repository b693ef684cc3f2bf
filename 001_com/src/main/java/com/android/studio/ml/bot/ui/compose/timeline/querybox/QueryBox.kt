/*
 * Lays out the Compose query box over a QueryBoxController. Each text change runs a reference
 * lookup, whose results fill the completion list. Key handlers on the text area route Up and Enter
 * to the history, the completions or sending, and the history list passes its keys to the
 * controller while it shows. All state lives in the controller's QueryBoxState and popup
 * controllers, so these composables only read it and forward clicks and keys.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.timeline.HistoryPopupContent
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline.QueryBox as Metrics
import icons.SmlIconsCompose
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/**
 * The query's text area, the `@` completions and the names of the images attached above it while there are some, and the attach and send buttons. Enter accepts the
 * selected completion or sends the query; Shift+Enter breaks the line.
 */
@Composable
internal fun QueryBox(controller: QueryBoxController, canSubmit: Boolean, onSubmitClick: () -> Unit, onAttachClick: () -> Unit, modifier: Modifier = Modifier) {
  val popup = controller.completionPopupController
  // Reruns the lookup on every text change; collectLatest cancels a lookup still running when
  // newer text arrives, so completions for stale text are not shown.
  LaunchedEffect(controller) { snapshotFlow { controller.state.textFieldState.text.toString() }.collectLatest { controller.lookUpReferences() } }
  Column(modifier.padding(Metrics.padding), Arrangement.spacedBy(Metrics.textToolbarGapHeight)) {
    if (controller.historyPopupController.isShown) QueryHistory(controller)
    // Shown only while the last lookup found something, with its height capped at 200 dp.
    if (popup.items.isNotEmpty()) CompletionPopupList(popup, popup::accept, Modifier.heightIn(max = 200.dp))
    // Only each attached image's file name is shown, not its folder.
    controller.state.attachments.forEach { Text(it.path.fileName.toString()) }
    // The preview handler sees keys before the text area. It returns true, consuming the key, for
    // every plain Enter whether or not anything was done with it, so Enter never inserts a
    // newline, while Shift+Enter and other keys reach the text area. Example: with completions
    // listed, Enter accepts one instead of sending, even when canSubmit is true.
    TextArea(
      controller.state.textFieldState,
      Modifier.fillMaxWidth().heightIn(Metrics.minTextAreaHeight, Metrics.maxTextAreaHeight).onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && controller.state.textFieldState.text.isEmpty()) {
          // Up in an empty box opens the history, and returning true keeps the text area from also
          // handling that key.
          controller.showHistory()
          return@onPreviewKeyEvent true
        }
        (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed).also { enter ->
          if (enter) if (popup.items.isNotEmpty()) popup.accept() else if (canSubmit) onSubmitClick()
        }
      },
      placeholder = { Text(SmlBundle.message("sml.studiobot.timeline.query.emptyText"), color = JewelTheme.globalColors.text.info) },
    )
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp, Alignment.End)) {
      // Disabled while nothing has been sent yet, matching showHistory, which does nothing then.
      OutlinedButton(controller::showHistory, enabled = controller.state.history.isNotEmpty()) {
        Text(SmlBundle.message("sml.studiobot.timeline.query.historyPopup.title"))
      }
      OutlinedButton(onAttachClick) { Text("+") }
      // Sending by click needs canSubmit, the same check the Enter key makes.
      DefaultButton(onSubmitClick, enabled = canSubmit) {
        Icon(key = SmlIconsCompose.send, contentDescription = null, iconClass = SmlIconsCompose::class.java)
      }
    }
  }
}

/** The earlier queries above the box, the selected one shown in the box; the list takes the keys while it shows. */
@Composable
private fun QueryHistory(controller: QueryBoxController) {
  val history = controller.historyPopupController
  val listState = rememberLazyListState()
  // Built once per history controller from a copy of the history taken at that moment, so queries
  // sent while the list is open are not added to it.
  val content = remember(history) { HistoryPopupContent(controller.state.history.toList(), listState, history) }
  // Each change of the selected index puts that entry's query in the text area; an index of -1
  // finds no entry and leaves the text as it is.
  LaunchedEffect(history.selectedIndex) { controller.previewHistoryEntry() }
  // Key-downs go to onHistoryKey, which consumes the keys it handles and lets all others through.
  Box(Modifier.heightIn(max = 200.dp).onPreviewKeyEvent { it.type == KeyEventType.KeyDown && controller.onHistoryKey(it.key) }) { content() }
}
