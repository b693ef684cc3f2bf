package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.permissions.AgentPermissions
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

/** What a tool's handler runs with. */
class ToolContext(val project: Project) {
  /** Shared by the contexts of one project, so a lasting choice holds for its later requests. */
  val permissions: AgentPermissions =
    project.getUserData(PERMISSIONS) ?: AgentPermissions().also { project.putUserData(PERMISSIONS, it) }

  /** Data a caller hands to the tool's handler. */
  val customContext: UserDataHolder = UserDataHolderBase()

  private companion object {
    val PERMISSIONS = Key.create<AgentPermissions>("agent.permissions")
  }
}
