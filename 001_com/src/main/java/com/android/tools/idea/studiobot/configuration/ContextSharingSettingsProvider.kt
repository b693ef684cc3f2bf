package com.android.tools.idea.studiobot.configuration

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Answers whether prompts may carry files of a project, as the user set it. */
object ContextSharingSettingsProvider {
  fun isContextSharingAllowed(project: Project): Boolean = service<StudioBotAppSettings>().isContextSharingEnabled(project)
}
