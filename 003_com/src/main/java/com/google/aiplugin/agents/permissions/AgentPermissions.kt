package com.google.aiplugin.agents.permissions

/** The state of each permission; one never changed is in its default state. */
class AgentPermissions {
  private val states = mutableMapOf<Permission, PermissionState>()
  val settings: Map<Permission, PermissionState> get() = states

  /** Replaces the state of [permission] with [update] of its current one. */
  fun updateState(permission: Permission, update: (PermissionState) -> PermissionState) {
    states[permission] = update(states[permission] ?: permission.defaultState)
  }
}
