/*
 * Menu action that opens the IDE settings dialog for its project with the StudioBotConfigurable
 * page selected; its label comes from the status-bar widget's configure text in SmlBundle.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

internal class ConfigureStudioBotAction(private val project: Project) : AnAction(SmlBundle.getMessage("sml.completion.statusBarWidget.configureAction.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, StudioBotConfigurable::class.java)
  }
}
