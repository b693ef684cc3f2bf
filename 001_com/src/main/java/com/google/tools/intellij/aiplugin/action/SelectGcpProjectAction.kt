package com.google.tools.intellij.aiplugin.action

import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.cloud.GcpProjectSelector
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/** Lets the signed-in user choose the Cloud project of the code-assist API; the choice is kept for that user. */
class SelectGcpProjectAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    selectGcpProject(e.project ?: return)
  }

  companion object {
    /** Shows the Cloud project chooser; a chosen project is stored in the settings, a cancelled chooser changes nothing. */
    @JvmStatic
    fun selectGcpProject(project: Project) {
      val chosen: CloudProject = GcpProjectSelector().showAndGet() ?: return
      AiPluginSettingsProvider.getInstance().updateCaicProject(chosen)
    }
  }
}
