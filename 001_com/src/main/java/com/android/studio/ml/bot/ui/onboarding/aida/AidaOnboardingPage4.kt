/*
 * Provides the onboarding page where the user picks how context is shared, both overall and per
 * project. The choices are read from and written back to an AidaComposeOnboardingController, and
 * in between they live in Compose state that both the Swing panel and the Compose page update. Any
 * change from either view enables the forward button, and leaving the page pushes both selections
 * to the controller.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl
import com.android.studio.ml.bot.ui.compose.onboarding.StatefulOnboardingPage
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaComposeOnboardingController
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaOnboardingContextSharingPage
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import javax.swing.JComponent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AidaOnboardingPage4(private val service: AidaComposeOnboardingController) : OnboardingProvider.OnboardingPage, StatefulOnboardingPage {

  /**
   * Lets callers pass a project; the controller is then looked up as that project's service.
   */
  constructor(project: Project) : this(project.service<AidaComposeOnboardingController>())

  /**
   * Forward is allowed at the start only when a sharing mode is already stored. The project
   * sharing value plays no part, so a stored mode with project sharing Unknown still enables it.
   */
  private val _canNavigateForward =  MutableStateFlow(service.getContextSharingMode().value != ContextSharingMode.Unknown)
  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward

  /**
   * Both selections start as the stored values, which the Swing panel is given too.
   */
  private var selectedSharingMode = mutableStateOf<ContextSharingMode>(service.getContextSharingMode().value)
  private var selectedProjectSharing =  mutableStateOf<StudioBotProjectSettingsImpl.ProjectContextSharing>(service.getProjectContextSharing().value)

  override fun createSwingPageComponent(): JComponent {
    // The panel is seeded from the controller, not from the current selections, so after reset it
    // still shows the stored values.
    return OnboardingPage4Panel(service.getContextSharingMode().value, service.getProjectContextSharing().value) { sharingMode, projectSharing ->
      selectedSharingMode.value = sharingMode
      selectedProjectSharing.value = projectSharing
      // Any reported choice enables forward, whatever values it carries.
      _canNavigateForward.value = true
    }
  }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    val sharingModeSelection = selectedSharingMode.value
    val projectSharingSelection = selectedProjectSharing.value

    AidaOnboardingContextSharingPage(sharingModeSelection, projectSharingSelection,
                                     modifier.testTag("chat.onboarding.contextSharing.root").widthIn(min = 300.dp,
                                                                                                     max = 500.dp),
                                     { BrowserUtil.browse(it) }, onContextSharingOptionChanged = { sharingMode, projectSharing ->
        selectedSharingMode.value = sharingMode
        selectedProjectSharing.value = projectSharing
        _canNavigateForward.value = true
      })
  }

  override fun reset() {
    // If the user leaves before choosing again, onNavigateAway writes these Unknown values to the
    // controller.
    selectedSharingMode.value = ContextSharingMode.Unknown
    selectedProjectSharing.value = StudioBotProjectSettingsImpl.ProjectContextSharing.Unknown
    _canNavigateForward.value = false
  }

  /**
   * Both current selections are written to the controller, sharing mode first.
   */
  override fun onNavigateAway() {
    service.setContextSharingMode(selectedSharingMode.value)
    service.setProjectContextSharing(selectedProjectSharing.value)
  }
}
