/*
 * Builds each AIDA onboarding page on demand from the constructor's dependencies, so every
 * createPage call returns a new page object. Finishing only marks onboarding complete on the given
 * state.
 */
package com.android.studio.ml.bot.ui.onboarding.compose.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaComposeOnboardingController
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingPage1
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingPage2
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingPage3
import com.android.studio.ml.bot.ui.onboarding.aida.AidaOnboardingPage4
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.util.getSafeCoroutineScope
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * The AIDA onboarding of the Compose tool window: sign-in and region, privacy notice, terms and
 * context sharing, the last kept in the given IDE and project settings.
 */
class SimplifiedAidaOnboardingProvider(
  override val onboardingState: OnboardingState,
  private val authenticator: Authenticator,
  private val geolockChecker: GeolockChecker,
  private val dispatcher: CoroutineDispatcher,
  private val applicationNameProvider: ApplicationNameProvider,
  private val appSettings: StudioBotAppSettings,
  private val projectSettings: StudioBotProjectSettings,
  private val notificationService: StudioBotSettingsNotificationService,
) : OnboardingProvider {
  /**
   * Matches the cases of createPage: indices 0 to 3 are built, and any other index throws.
   */
  override val pageCount = 4

  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage =
    when (index) {
      0 -> AidaOnboardingPage1(authenticator.authenticationState, geolockChecker.geolockState, dispatcher, applicationNameProvider) {
        // The sign-in is launched in a scope taken from the project rather than one tied to the
        // page, and the callback returns at once without waiting for it.
        project.getSafeCoroutineScope().launch { authenticator.logIn() }
      }
      1 -> AidaOnboardingPage2(applicationNameProvider)
      2 -> AidaOnboardingPage3(applicationNameProvider, appSettings)
      // Each creation of the last page gets a new controller over the same settings objects.
      3 -> AidaOnboardingPage4(AidaComposeOnboardingController(appSettings, projectSettings, notificationService))
      else -> error("Page $index does not exist")
    }

  override fun onFinishClick() {
    // Only the state is changed here; the settings given to the pages are not touched.
    onboardingState.setUserHasCompletedOnboarding()
  }
}
