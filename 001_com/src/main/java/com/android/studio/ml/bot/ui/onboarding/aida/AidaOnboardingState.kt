/*
 * Derives the AIDA onboarding state from the auth state, the geolock state and the
 * onboarding-completed app setting. Two flows combine auth and geolock: one recomputes
 * currentState on every change, the other emits restartOnboarding. The setting has no flow, so the
 * setters recompute the state themselves after writing it. Both collectors run in a scope
 * cancelled when the parent disposable is disposed.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.ModelProviderDisposable
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State
import com.android.studio.ml.geolock.GeolockChecker
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The AIDA onboarding state: onboarded once the user has finished its pages (kept in
 * [StudioBotAppSettings.onboardingCompleted]) and while they stay authorized in a region that is
 * not blocked. Losing the authorization, or a blocked region, starts the onboarding over.
 */
class AidaOnboardingState(parentDisposable: ModelProviderDisposable) : OnboardingState {
  /**
   * A getter, so each read fetches the service again instead of holding one.
   */
  private val settings: StudioBotAppSettings get() = service()
  private val authenticationState = Authenticator.current().authenticationState
  private val geolockState = GeolockChecker.current().geolockState
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(javaClass.simpleName))

  /**
   * Seeded synchronously from the current auth value so readers see a state before the collectors
   * start.
   */
  private val _currentState = MutableStateFlow(stateOf(authenticationState.value))
  override val currentState = _currentState.asStateFlow()

  override val restartOnboarding = MutableSharedFlow<Unit>()

  /** Why the user can't chat yet, for the status bar; null when nothing is asked of them. */
  val statusBarDescription: String?
    get() = when {
      !authenticationState.value.hasLoggedIn -> SmlBundle.message("sml.studiobot.onboarding.step1.accountRequirement.text")
      !authenticationState.value.hasAuthorized -> SmlBundle.message("sml.studiobot.onboarding.step1.authRequirement.text")
      else -> null
    }

  init {
    Disposer.register(parentDisposable) { scope.cancel() }
    // The geolock value is ignored here because stateOf reads geolockState.value itself; it is
    // combined only so that a region change triggers a recomputation.
    combine(authenticationState, geolockState) { auth, _ -> stateOf(auth) }.onEach { _currentState.value = it }.launchIn(scope)
    // With distinctUntilChanged and filter, this emits once each time the unauthorized-or-blocked
    // condition becomes true, including when it already holds at start; staying blocked across
    // several auth updates restarts only once.
    combine(authenticationState, geolockState) { auth, geolock ->
        !auth.hasAuthorized || geolock == GeolockChecker.GeolockState.Blocked
      }
      .distinctUntilChanged()
      .filter { it }
      .onEach { restartOnboarding.emit(Unit) }
      .launchIn(scope)
  }

  private fun stateOf(auth: AuthState) =
    when {
      // Initializing takes precedence, so nothing else is decided until the auth state is known.
      auth == AuthState.Initializing -> State.INITIALIZING
      // All three must hold; e.g. authorized and completed but in a blocked region gives
      // ONBOARDING.
      auth.hasAuthorized && settings.onboardingCompleted && geolockState.value != GeolockChecker.GeolockState.Blocked -> State.ONBOARDED
      else -> State.ONBOARDING
    }

  override fun setUserHasCompletedOnboarding() {
    settings.onboardingCompleted = true
    _currentState.value = stateOf(authenticationState.value)
  }

  override fun setUserHasNotCompletedOnboarding() {
    settings.onboardingCompleted = false
    _currentState.value = stateOf(authenticationState.value)
  }

  /** Clears the answers given on the pages: the terms acceptance and the context sharing choices. */
  override fun clearOnboardingRelatedSettings(project: Project) {
    // Leaves onboardingCompleted as it is, so this call does not change currentState.
    settings.isAcceptedCurrentTerms = false
    settings.contextSharingMode = ContextSharingMode.Unknown
    project.service<StudioBotProjectSettings>().setProjectContextSharing(ProjectContextSharing.Unknown)
  }
}
