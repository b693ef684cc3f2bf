/*
 * Builds an OnboardingView and keeps the page it shows in step with the user's navigation and with
 * outside state. Clicks from the view arrive as NavigationEvent values and move currentPage within
 * 0..3. The field is only written by setCurrentPage, so it and the view always match. Two
 * collectors in a child coroutine scope watch auth/geolock state and onboarding state, and switch
 * to the EDT to reset the page or hide the buttons. Finishing on the last page marks onboarding
 * complete, and onNavigateAway cancels the scope.
 */
package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.geolock.GeolockChecker
import com.android.studio.ml.geolock.GeolockChecker.GeolockState
import com.android.studio.ml.util.createChildScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Drives the onboarding pages shown in [OnboardingView] and the navigation between them.
 */
class OnboardingController(
  private val authenticator: Authenticator,
  private val onboardingState: OnboardingState,
  geolockStateFlow: Flow<GeolockChecker.GeolockState>,
  disposable: Disposable,
  parentScope: CoroutineScope,
  project: Project
) {
  private val logger = Logger.getInstance(OnboardingController::class.java)
  /**
   * This is a child of parentScope, so cancelling it in onNavigateAway stops only this
   * controller's collectors and login jobs.
   */
  private val scope = parentScope.createChildScope("OnboardingController")
  val view: OnboardingView

  /**
   * Index of the shown page. The click handlers keep it between 0 and PAGES_COUNT - 1.
   */
  private var currentPage: Int = 0

  init {
    view = OnboardingView(
      pagesCount = PAGES_COUNT,
      authenticationState = authenticator.authenticationState,
      geolockState = geolockStateFlow,
      disposable = disposable,
      scope = scope,
      project = project,
      onAuthenticate = ::onAuthenticate,
      onNavigationEvent = { navigationEvent: NavigationEvent ->
        when (navigationEvent) {
          NavigationEvent.BACK -> onBackClick()
          NavigationEvent.NEXT -> onNextClick()
          NavigationEvent.FINISH -> onFinishClick()
        }
      })

    // This runs on every emission of either flow. For example, signing out or a Blocked geolock
    // result while the user is on page 2 sends them back to page 0. The value the lambda returns
    // is not used.
    authenticator.authenticationState.combine(
      geolockStateFlow
    ) { authState: AuthState,
        geolockState: GeolockState ->
      if (!authState.hasAuthorized || geolockState == GeolockState.Blocked) {
        // Reset back to the first page when the user is not authorized or is blocked.
        scope.launch(Dispatchers.EDT) {
          setCurrentPage(0)
        }
      }
    }.flowOn(Dispatchers.Default)
      .launchIn(scope)

    // Hide the page navigation buttons while onboarding is complete
    onboardingState.currentState.map { it == OnboardingState.State.ONBOARDED }
      .onEach { onboardingCompleted ->
        scope.launch(Dispatchers.EDT) {
          // The view is UI state, so it is only changed from the EDT coroutine.
          view.isButtonsPanelVisible = !onboardingCompleted
        }
      }
      .flowOn(Dispatchers.Default)
      .launchIn(scope)

    // Shows the first page at once, before either flow has emitted.
    setCurrentPage(0)
  }

  internal fun setCurrentPage(value: Int) {
    currentPage = value
    view.displayPage(value)
  }

  private fun onBackClick() {
    // Out-of-range clicks are logged and the page is clamped rather than moved. For example, BACK
    // on page 0 redisplays page 0.
    if (currentPage <= 0) {
      logger.error("Can't go back beyond the first page")
      setCurrentPage(0)
      return
    }

    setCurrentPage(currentPage - 1)
  }

  private fun onNextClick() {
    // 3 is the last index when PAGES_COUNT is 4, so NEXT on page 3 redisplays page 3.
    if (currentPage >= 3) {
      logger.error("Can't go forward past the last page")
      setCurrentPage(3)
      return
    }

    setCurrentPage(currentPage + 1)
  }

  private fun onFinishClick() {
    // FINISH takes effect only on the last page. On any other page it logs an error and changes
    // nothing.
    if (currentPage != 3) {
      logger.error("Can't finish when we're not on the last page")
      return
    }

    onboardingState.setUserHasCompletedOnboarding()
  }

  internal fun onAuthenticate() {
    // The login runs in a coroutine, so the click returns at once. It requests the AIDA scopes
    // plus the email scope.
    scope.launch {
      authenticator.logIn(AidaEndpoint.AIDA_SCOPES + "https://www.googleapis.com/auth/userinfo#email")
    }
  }

  fun onNavigateAway() {
    scope.cancel("Navigating away")
  }

  companion object {
    private const val PAGES_COUNT = 4
  }

  enum class NavigationEvent {
    BACK, NEXT, FINISH
  }
}
