/*
 * Provides the terms acceptance onboarding page. Acceptance lives in three places: the stored
 * setting, a Compose state that drives the checkbox, and a flow that gates the forward button.
 * Both views feed changes into the flow, and leaving the page copies the flow back to the setting,
 * so whichever view changed it last decides what is stored.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.StatefulOnboardingPage
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaOnboardingTermsAcceptancePage
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.intellij.ide.BrowserUtil

import javax.swing.JComponent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AidaOnboardingPage3(private val appNameProvider: ApplicationNameProvider, private val appSettings: StudioBotAppSettings) : OnboardingProvider.OnboardingPage, StatefulOnboardingPage {

  /**
   * Starts from the stored acceptance, so a user who accepted earlier can move on at once.
   */
  private val _canNavigateForward =  MutableStateFlow(appSettings.isAcceptedCurrentTerms)
  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward

  private val acceptedTerms = mutableStateOf<Boolean>(appSettings.isAcceptedCurrentTerms)

  override fun createSwingPageComponent(): JComponent {
    // The Swing panel is given the stored acceptance, and its callback updates only the flow; the
    // Compose checkbox state keeps its own value.
    return OnboardingPage3Panel(appNameProvider, appSettings.isAcceptedCurrentTerms) {
      _canNavigateForward.value = it
    }
  }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    val isAccepted = acceptedTerms.value

    AidaOnboardingTermsAcceptancePage(
      appNameProvider,
      isAccepted,
      modifier.testTag("chat.onboarding.terms.root").widthIn(min = 300.dp, max = 500.dp),
      { BrowserUtil.browse(it) },
      onAcceptedTermsChanged = {
        acceptedTerms.value = it
        _canNavigateForward.value = it
      })
  }

  /**
   * Clears the Compose checkbox and the flow. The stored acceptance is left as it is.
   */
  override fun reset() {
    acceptedTerms.value = false
    _canNavigateForward.value = false
  }

  override fun onNavigateAway() {
    // Stores the flow value, so after reset, leaving without ticking the box again writes false
    // here.
    appSettings.isAcceptedCurrentTerms = _canNavigateForward.value
  }
}
