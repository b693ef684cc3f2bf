/*
 * Shared contract for handlers that edit one file: each exposes its progress as a StateFlow of
 * SingleFileEditHandlerState. Because the interface is sealed, every implementation must sit in
 * this package and module.
 */
package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.permissions.PermissionRequest
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.StateFlow

sealed interface SingleFileEditHandler : ToolHandler {
  override val tool: Tool<*>
  val state: StateFlow<SingleFileEditHandlerState>
  override val context: ToolContext
  override val args: Any
  override val permissionRequest: PermissionRequest?
}
