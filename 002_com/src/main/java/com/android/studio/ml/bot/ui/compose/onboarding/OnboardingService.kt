/*
 * Defines the state that an onboarding UI observes and the actions it can call. Authentication,
 * geolock, page-position and context-sharing state are exposed as StateFlow values. Callers move
 * through pages with nextPage and previousPage, and change settings through the setters.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl
import com.android.studio.ml.geolock.GeolockChecker
import com.google.common.annotations.VisibleForTesting

import kotlinx.coroutines.flow.StateFlow

interface OnboardingService {
  val authState: StateFlow<Authenticator.AuthState>
  val geolockState: StateFlow<GeolockChecker.GeolockState>

  val currentPage: StateFlow<ComposeOnboardingPage>
  val currentPageIndex: StateFlow<Int>
  val hasNextPage: StateFlow<Boolean>
  val hasPreviousPage: StateFlow<Boolean>
  val isLastPage: StateFlow<Boolean>

  val contextSharingMode: StateFlow<ContextSharingMode>
  val projectContextSharingState: StateFlow<StudioBotProjectSettingsImpl.ProjectContextSharing>

  fun nextPage()
  fun previousPage()
  fun performAuthentication()
  fun setContextSharingMode(mode: ContextSharingMode)
  fun setProjectContextSharingState(newState: StudioBotProjectSettingsImpl.ProjectContextSharing)

  // Resets the onboarding state
  fun reset()

  /**
   * Marked VisibleForTesting so tests can check the total number of onboarding pages.
   */
  @VisibleForTesting
  val pagesCount: Int
}
