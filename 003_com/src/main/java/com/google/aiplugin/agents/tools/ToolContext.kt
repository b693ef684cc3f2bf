package com.google.aiplugin.agents.tools

import com.android.studio.ml.ActiveModelProvider
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.Model
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.permissions.AgentPermissions
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

/** What a tool's handler runs with; [invocationContext] is the agent run that calls the tool, if any. */
class ToolContext(val project: Project, val invocationContext: InvocationContext? = null) {
  /** Shared by the contexts of one project, so a lasting choice holds for its later requests. */
  val permissions: AgentPermissions =
    project.getUserData(PERMISSIONS) ?: AgentPermissions().also { project.putUserData(PERMISSIONS, it) }

  /** Data a caller hands to the tool's handler. */
  val customContext: UserDataHolder = UserDataHolderBase()

  /** Asks the user before the tool acts; with none, the tool goes ahead. */
  var userApprovalProvider: UserApprovalProvider? = null

  var runConfig: RunConfig? = null

  /** The model that tools asking a model of their own use: the active provider's. */
  val model: Model? get() = ActiveModelProvider.getInstance().currentOrNull()?.model

  /** Collects the files the tools change, when someone keeps them. */
  var changes: MutableList<FileChange>? = null

  companion object {
    private val PERMISSIONS = Key.create<AgentPermissions>("agent.permissions")

    fun create(project: Project, invocationContext: InvocationContext) = ToolContext(project, invocationContext)
  }
}
