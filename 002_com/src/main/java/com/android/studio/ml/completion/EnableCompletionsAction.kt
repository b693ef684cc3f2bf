/*
 * Toggle action whose checked state reads and writes the app-wide isCodeCompletionEnabled flag in
 * StudioBotAppSettings. On each update it hides itself unless context sharing is enabled for the
 * project, and disables itself unless the current Authenticator reports the user as authorized.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.Authenticator
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

internal class EnableCompletionsAction(private val project: Project) : ToggleAction(SmlBundle.getMessage("sml.completion.statusBarWidget.enableCompletionAction.text")) {

  override fun isSelected(e: AnActionEvent) = service<StudioBotAppSettings>().isCodeCompletionEnabled

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    service<StudioBotAppSettings>().isCodeCompletionEnabled = state
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    e.presentation.isVisible = service<StudioBotAppSettings>().isContextSharingEnabled(project)
    e.presentation.isEnabled = Authenticator.current().isAuthorized()
  }

  /**
   * BGT makes the platform run update off the UI thread, where these settings and authorization
   * lookups are done.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
