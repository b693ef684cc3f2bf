/*
 * Opens the code-generation playground dialog for the current project; the action is shown only
 * when a project exists and the StudioBot service is available and allows context for that
 * project.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/** Action to generate code from Studio Bot using natural language. */
class GenerateCodePlaygroundAction :
  DumbAwareAction(SmlBundle.message("sml.studiobot.internal.showGenerateDialog.text")) {

  /**
   * BGT makes update run on a background thread, so the StudioBot checks stay off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val studioBot = service<StudioBot>()
    val project = e.project
    e.presentation.isEnabledAndVisible =
      (project != null) && studioBot.isAvailable && studioBot.isContextAllowed(project)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project there is no dialog to attach, so nothing happens.
    val project = e.project ?: return
    GenerateCodePlaygroundDialog(project).show()
  }
}
