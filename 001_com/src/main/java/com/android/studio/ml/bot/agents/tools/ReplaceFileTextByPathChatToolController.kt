package com.android.studio.ml.bot.agents.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows the file a write_file call targets and its diff, and asks whether to apply it. */
class ReplaceFileTextByPathChatToolController : YesNoDontAskAgainToolUIController<ReplaceFileTextByPathChatToolArgs>() {
  var path: String? by mutableStateOf(null)
  var diff: Diff? by mutableStateOf(null)
  var response: String? by mutableStateOf(null)

  @Composable
  override fun Render(modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
      BasicText("Write ${path.orEmpty()}")
      diff?.let { BasicText(it.toString()) }
      response?.let { BasicText(it) }
      // The tool sets the diff once the file is found in the project: only then is there a change to approve.
      if (showButtons && approved == null && diff != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BasicText("Yes", Modifier.clickable { onApproval() })
        BasicText("No", Modifier.clickable { onRejection() })
        BasicText("Don't ask again", Modifier.clickable { onDoNotAskAgain() })
      }
    }
  }

  /** A call restored from history shows its file and its response, without buttons. */
  override suspend fun setUpCompletedUi(args: ReplaceFileTextByPathChatToolArgs, response: String) {
    path = args.absolutePath
    this.response = response
    showButtons = false
  }
}
