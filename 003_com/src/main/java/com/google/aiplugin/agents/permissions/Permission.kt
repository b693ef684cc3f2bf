package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.ToolIcon
import com.google.aiplugin.agents.tools.ToolContext

/** Something the agent needs leave for; two permissions with one [id] are the same. */
abstract class Permission(val id: String, val displayName: String, val hint: String, val icon: ToolIcon) {
  abstract val defaultState: PermissionState

  /** The decision [state] gives [request], or null when it gives none and the user is asked. */
  abstract fun match(context: ToolContext, request: PermissionRequest, state: PermissionState): PermissionDecision?

  override fun equals(other: Any?) = other is Permission && other.id == id

  override fun hashCode() = id.hashCode()
}
