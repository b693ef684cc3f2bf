package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Renders the approval-options as a horizontal wrap of buttons: the first option is the default
 * (highlighted) action, the rest are outlined.
 */
@Composable
context(scope: FlowRowScope)
internal fun PermissionApprovalOptionsContent(
  approvalOptions: PermissionRequest.ApprovalOptions,
  onChoice: (PermissionDecision) -> Unit,
) {
  // Only the first option gets the highlighted button; empty options render no buttons.
  var index = 0
  // The decision is built only on click, and the click lambda is remembered per choice and
  // onChoice so it keeps its identity across recompositions.
  approvalOptions.options.forEach { (label, choice) ->
    val click = remember(choice, onChoice) { { onChoice(choice()) } }
    if (index == 0) {
      DefaultButton(onClick = click) { Text(label) }
    } else {
      OutlinedButton(onClick = click) { Text(label) }
    }
    index++
  }
}
