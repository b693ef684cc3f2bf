/*
 * Supplies a fixed four-page onboarding flow and builds each page when it is asked for, handing it
 * only the dependencies it needs. The first page gets a callback that starts login. When the user
 * finishes, completion is recorded in the shared onboarding state.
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

/**
 * The Onboarding provider for Legacy Aida
 */
class LegacyAidaOnboardingProvider(
  override val onboardingState: OnboardingState,
  private val authenticator: Authenticator,
  private val geolockChecker: GeolockChecker,
  private val defaultDispatcher: CoroutineDispatcher,
  private val appNameProvider: ApplicationNameProvider,
  private val appSettings: StudioBotAppSettings,
) : OnboardingProvider {
  /**
   * This must match the branches in createPage, which cover indices 0 through 3.
   */
  override val pageCount: Int = 4

  /**
   * A new page object is built on every call. Any index outside 0..3 throws IllegalStateException
   * through error.
   */
  override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage =
    when (index) {
      0 ->
        AidaOnboardingPage1(
          authenticationState = authenticator.authenticationState,
          geolockState = geolockChecker.geolockState,
          defaultDispatcher = defaultDispatcher,
          appNameProvider = appNameProvider,
        ) {
          // The login is launched in the project's coroutine scope, so the click callback returns
          // right away instead of waiting for it.
          project.getSafeCoroutineScope().launch { authenticator.logIn() }
        }
      1 ->
        AidaOnboardingPage2(
          appNameProvider = appNameProvider,
        )
      2 ->
        AidaOnboardingPage3(
          appNameProvider = appNameProvider,
          appSettings = appSettings,
        )
      3 ->
        AidaOnboardingPage4(
          project = project,
        )
      else -> error("Page $index does not exist")
    }

  override fun onFinishClick() {
    // The completion flag is stored in the injected onboardingState, which other code can read to
    // tell whether onboarding is done.
    onboardingState.setUserHasCompletedOnboarding()
  }
}
