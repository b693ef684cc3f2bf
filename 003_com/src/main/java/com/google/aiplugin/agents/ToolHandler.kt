package com.google.aiplugin.agents

import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.ToolContext

/** Runs one call of a [tool] with its [args]. */
interface ToolHandler {
  val tool: Tool<*>? get() = null
  val context: ToolContext? get() = null
  val args: Any? get() = null

  /** What the call needs leave for, or null when it needs none. */
  val permissionRequest: PermissionRequest? get() = null

  suspend fun handle(): Response
}
