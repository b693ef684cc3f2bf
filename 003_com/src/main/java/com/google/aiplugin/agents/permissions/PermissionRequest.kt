package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.tools.ToolContext

/** A request for leave that some [Permission]s can decide. */
abstract class PermissionRequest {
  abstract fun displayName(): String

  /** The permissions whose states may decide this request. */
  abstract fun associatedPermissions(context: ToolContext): List<Permission>

  abstract fun getApprovalOptions(context: ToolContext): ApprovalOptions

  /** Why the user is asked again, or null when there is nothing to tell. */
  open fun createRequestRationale(context: ToolContext): String? = null

  /** What the user is asked: each option's label and what choosing it decides. */
  class ApprovalOptions(
    val title: String,
    val prompt: String,
    val rationale: String?,
    val options: List<Pair<String, () -> PermissionDecision>>,
  )
}
