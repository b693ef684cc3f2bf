/*
 * Adds URL arguments and an optional settable approval provider to the tool handler contract.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.SettableApprovalProvider

sealed interface ReadUrlHandler : ToolHandler {
    override val args: ReadUrlArgs

    val approvalProvider: SettableApprovalProvider?
}
