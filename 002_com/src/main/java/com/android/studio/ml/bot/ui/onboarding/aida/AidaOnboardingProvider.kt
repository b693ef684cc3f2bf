/*
 * Supplies the AIDA onboarding pages by index and marks onboarding complete in the shared state
 * when the user finishes. Only the first page gets the authentication and geolock states, the
 * dispatcher and a login callback. The later pages take only the app name provider, the settings
 * or the project.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.util.getSafeCoroutineScope
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

/** Onboarding provider for AIDA. */
class AidaOnboardingProvider(
  override val onboardingState: OnboardingState,
  private val authenticator: Authenticator,
  private val geolockChecker: GeolockChecker,
  private val defaultDispatcher: CoroutineDispatcher,
  private val appNameProvider: ApplicationNameProvider,
  private val appSettings: StudioBotAppSettings,
) : OnboardingProvider {

  /**
   * Must match the indices that createPage handles, 0 through 3. Any other index makes createPage
   * throw IllegalStateException.
   */
  override val pageCount: Int = 4

  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage =
    when (index) {
      0 ->
        AidaOnboardingPage1(
          authenticator.authenticationState,
          geolockChecker.geolockState,
          defaultDispatcher,
          appNameProvider,
        ) {
          // Login is launched on the scope from getSafeCoroutineScope, so the callback returns
          // without waiting for it.
          project.getSafeCoroutineScope().launch { authenticator.logIn() }
        }

      1 -> AidaOnboardingPage2(appNameProvider)
      2 -> AidaOnboardingPage3(appNameProvider, appSettings)
      3 -> AidaOnboardingPage4(project)
      else -> error("Page $index does not exist")
    }

  override fun onFinishClick() {
    onboardingState.setUserHasCompletedOnboarding()
  }
}
