package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.RenderableTool
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.tools.SettableApprovalProvider
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus
import com.google.aiplugin.agents.tools.read.ReadUrlHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandler
import com.google.aiplugin.agents.tools.write.SingleFileEditHandlerState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * A tool call in the timeline: a tool that draws itself through its controller, else the tool's icon and its text while it
 * runs or once done, the edit it proposes, and, while the tool waits for the user, the choices that approve or reject it.
 */
@Composable
internal fun ToolCallRow(chunk: ComposeChunk.ToolCall<*>) {
  (chunk.tool as? RenderableTool<*>)?.let { return it.controller.Render(androidx.compose.ui.Modifier) }
  val handler = chunk.toolHandler
  ToolCallContainer {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        (chunk.tool.icon as? Enum<*>)?.let { Icon("/icons/tools/" + it.name.lowercase() + ".svg", null, ToolIcon::class.java) }
        Text(chunk.displayText())
      }
      val editState = (handler as? SingleFileEditHandler)?.state?.collectAsState()?.value
      (editState as? SingleFileEditHandlerState.DiffComputed)?.let { Text(it.diff.diff, color = JewelTheme.globalColors.text.info) }
      (handler as? DependencyUpdater)?.let { DependencyUpdaterContent(it, chunk.tool.statusMessage) }
      chunk.response?.let { Text(it, color = JewelTheme.globalColors.text.info, maxLines = 3) }
      val provider = handler?.context?.userApprovalProvider as? SettableApprovalProvider ?: return@Column
      if (!provider.isAsking.collectAsState().value) return@Column
      val decide = { decision: PermissionDecision ->
        provider.setDecision(if (decision == PermissionDecision.APPROVED) ApprovalStatus.Approved else ApprovalStatus.Rejected)
      }
      // URL reads keep the user's lasting choices; file edits do where the permission model is on.
      val options = handler.permissionRequest?.takeIf { handler is ReadUrlHandler || StudioBotFlags.getInstance().isPermissionModelEnabled }
        ?.getApprovalOptions(handler.context!!)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        if (options != null) PermissionApprovalOptionsContent(options, decide)
        else {
          DefaultButton({ decide(PermissionDecision.APPROVED) }) { Text("Approve") }
          OutlinedButton({ decide(PermissionDecision.DENIED) }) { Text("Reject") }
        }
      }
    }
  }
}

/** The tool's text for its arguments: the running text until the call has its response, then the completed one. */
@Suppress("UNCHECKED_CAST")
private fun ComposeChunk.ToolCall<*>.displayText(): String {
  val tool = tool as Tool<Any>
  return if (response == null) tool.getRunningDisplayText(parsedArgs) else tool.getCompletedDisplayText(parsedArgs)
}
