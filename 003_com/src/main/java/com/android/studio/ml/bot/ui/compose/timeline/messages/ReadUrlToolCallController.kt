/*
 * Renders a URL-reading tool call in the chat timeline and lets the user approve or reject it. The
 * first composable remembers a controller for the handler, reads its approval state and passes it
 * with callbacks to the stateless composable, which draws the label and the buttons. The
 * controller seeds that state from the handler, and each click passes the decision to the
 * handler's approval provider and updates the state, which recomposes the view.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.read.ReadUrlHandler
import com.google.aiplugin.agents.tools.read.RestoredReadUrlHandler
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun ReadUrlToolCall(toolHandler: ReadUrlHandler, modifier: Modifier = Modifier) {
  // Keyed on the handler, so a new handler gets a fresh controller while recompositions keep the
  // same one and its state.
  val controller = remember(toolHandler) { ReadUrlToolCallController(toolHandler) }
  val url = toolHandler.args.url
  // Reading the state's value here subscribes this composable, so a later decision redraws it.
  val isApproved = controller.isApproved.value
  ReadUrlToolCall(
    url,
    isApproved,
    { controller.onApproval() },
    { controller.onRejection() },
    modifier,
  )
}

@Composable
fun ReadUrlToolCall(
  url: String,
  isApproved: Boolean?,
  onApproval: () -> Unit,
  onRejection: () -> Unit,
  modifier: Modifier = Modifier,
) {

  ToolCallContainer {
    Row(
      modifier = modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      Icon(key = AllIconsKeys.General.Web, contentDescription = null)
      Spacer(Modifier.width(5.dp))

      // Three-way choice on the nullable flag: true means read, false means refused, and null
      // means still waiting.
      when (isApproved) {
        true -> Text("Read URL: $url")

        false -> {
          // Uses the theme's info text colour to set the refused case apart.
          val color = JewelTheme.globalColors.text.info
          Text("Did not read $url", color = color)
        }

        null -> Text("Agent wants to read this URL: $url")
      }
    }
  }
  // Approval buttons are only shown while the decision is pending
  if (isApproved == null) {
    DisableSelection {
      FlowRow(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
      ) {
        val approveLabel = @Composable { Text("Approve") }
        DefaultButton(
          onClick = onApproval,
          content = approveLabel,
        )
        val rejectLabel = @Composable { Text("Reject") }
        OutlinedButton(
          onClick = onRejection,
          content = rejectLabel,
        )
      }
    }
  }
}

/** The user's decision on reading a handler's URL: approved, rejected, or (null) still to be made. */
class ReadUrlToolCallController(private val toolHandler: ReadUrlHandler) {
  /**
   * Restored handlers keep their recorded decision. Otherwise AskForPermission gives null,
   * Rejected gives false, and any other status gives true. A missing provider counts as
   * AutoApproved, so it gives true.
   */
  val isApproved = mutableStateOf(
    when (toolHandler) {
      is RestoredReadUrlHandler -> toolHandler.wasApproved
      else -> when (toolHandler.approvalProvider?.approvalStatus ?: UserApprovalProvider.ApprovalStatus.AutoApproved) {
        UserApprovalProvider.ApprovalStatus.AskForPermission -> null
        UserApprovalProvider.ApprovalStatus.Rejected -> false
        else -> true
      }
    }
  )

  fun onApproval() = decide(UserApprovalProvider.ApprovalStatus.Approved)

  fun onRejection() = decide(UserApprovalProvider.ApprovalStatus.Rejected)

  private fun decide(decision: UserApprovalProvider.ApprovalStatus.Decision) {
    // With no provider, only the local state changes.
    toolHandler.approvalProvider?.setDecision(decision)
    // Approved gives true and Rejected gives false; either way the state is no longer null, so the
    // buttons vanish.
    isApproved.value = decision == UserApprovalProvider.ApprovalStatus.Approved
  }
}
