package com.android.studio.ml.bot.ui.compose.onboarding.aida

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The context sharing choices the AIDA onboarding shows and makes, kept in the IDE's and the project's settings. */
@Service(Service.Level.PROJECT)
class AidaComposeOnboardingController(
  private val appSettings: StudioBotAppSettings,
  private val projectSettings: StudioBotProjectSettings,
  private val notificationService: StudioBotSettingsNotificationService,
) {
  constructor(project: Project) : this(service(), project.service(), StudioBotSettingsNotificationService.getInstance())

  /** The IDE's context sharing mode as the settings hold it now. */
  fun getContextSharingMode(): StateFlow<ContextSharingMode> = MutableStateFlow(appSettings.contextSharingMode)

  /** This project's answer, for the mode that asks per project, as the settings hold it now. */
  fun getProjectContextSharing(): StateFlow<ProjectContextSharing> = MutableStateFlow(projectSettings.getProjectContextSharing())

  fun setContextSharingMode(mode: ContextSharingMode) {
    appSettings.contextSharingMode = mode
    notificationService.notifySettingsUpdated()
  }

  fun setProjectContextSharing(sharing: ProjectContextSharing) {
    projectSettings.setProjectContextSharing(sharing)
    notificationService.notifySettingsUpdated()
  }
}
