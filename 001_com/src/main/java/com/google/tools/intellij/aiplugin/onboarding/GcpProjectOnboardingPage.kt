/*
 * Provides the onboarding step for choosing a cloud project, in either a Swing or a Compose form,
 * and reports when the user may move on. A coroutine launched at construction watches the stored
 * project setting. It sets canNavigateForward to true once that setting holds a non-empty value,
 * and nothing here sets it back to false. Leaving the page cancels the scope, which stops the
 * watcher, and nothing restarts it.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.google.tools.intellij.aiplugin.onboarding.compose.GcpProjectComposeOnboardingPage
import com.google.tools.intellij.aiplugin.onboarding.controller.GcpProjectSelectionController
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class GcpProjectOnboardingPage(
  val project: Project
, defaultDispatcher: CoroutineDispatcher = Dispatchers.Default) : OnboardingProvider.OnboardingPage {
  private val _canNavigateForward = MutableStateFlow(false)
  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward

  private val controller = GcpProjectSelectionController(project, true)

  /**
   * The Swing form builds a new GcpProjectSelectionPage with API enablement turned on. That page
   * does not use the controller that drives the Compose form.
   */
  override fun createSwingPageComponent(): JComponent = GcpProjectSelectionPage(project, shouldEnableApi = true)

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    val selectedProject = controller.selectedProjectName.collectAsState().value
    // Recomposes whenever the controller's selected project name changes, and sends the page's
    // select action to onSelectProject.
    GcpProjectComposeOnboardingPage(selectedProject, modifier) {
      controller.onSelectProject()
    }
  }

  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  init {
    AiPluginSettingsProvider.getInstance().caicProjectSettingState.onEach {
      if(it != null && it != "") {
        _canNavigateForward.value = true
      }
    }.launchIn(scope)
  }

  override fun onNavigateAway() {
    scope.cancel()
  }
}
