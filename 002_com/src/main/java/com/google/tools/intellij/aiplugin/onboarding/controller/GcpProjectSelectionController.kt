package com.google.tools.intellij.aiplugin.onboarding.controller

import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Controller used to control the flow for
 * selecting GCP project.
 */
class GcpProjectSelectionController(val project: Project, private val shouldEnableApi: Boolean) {
  private val logger = Logger.getInstance(GcpProjectSelectionController::class.java)

  private val _selectedProjectName = MutableStateFlow<String?>(null)
  val selectedProjectName: StateFlow<String?> = _selectedProjectName.asStateFlow()

  /**
   * Lets the user select a Google Cloud project, publishes the project ID stored in the settings
   * and, if requested, enables the API for it.
   */
  fun onSelectProject() {
    SelectGcpProjectAction.selectGcpProject(project)
    // The ID is read back from settings after the action returns. It is null or empty if nothing
    // was stored.
    val caicProjectId = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()
    // Null or empty values are published too, so observers also see a cleared selection.
    _selectedProjectName.value = caicProjectId
    // Enabling is skipped when not requested or when no project ID is stored.
    if (shouldEnableApi && !caicProjectId.isNullOrEmpty()) {
      enableAPI(project)
    }
  }

  /**
   * Runs a progress task that tries to enable the Gemini API for [project].
   */
  @VisibleForTesting
  fun enableAPI(project: Project) {
    // The task gets this controller along with the project and the progress title.
    ProgressManager.getInstance().run(
      EnableApiTask(
        project,
        this@GcpProjectSelectionController,
        SmlIjBundle.message("aiplugin.enablement.enable.gemini.api"),
      )
    )
  }
}
