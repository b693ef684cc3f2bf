package com.google.aiplugin.agents

import com.google.aiplugin.agents.permissions.PermissionDecision
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.UserApprovalProvider.ApprovalStatus

/**
 * What the states of [request]'s permissions in [context] decide: a denial by any of them rejects
 * it, else an approval approves it, else the user is to be asked through the approval provider.
 */
fun getPermissionApproval(context: ToolContext, request: PermissionRequest): ApprovalStatus {
  val decisions = request.associatedPermissions(context).mapNotNull {
    it.match(context, request, context.permissions.settings[it] ?: it.defaultState)
  }
  return when {
    PermissionDecision.DENIED in decisions -> ApprovalStatus.Rejected
    PermissionDecision.APPROVED in decisions -> ApprovalStatus.AutoApproved
    else -> ApprovalStatus.AskForPermission
  }
}
