/*
 * Keeps one onboarding state (initializing, onboarding or onboarded) for the plugin, derived from
 * four live inputs: authentication, experimentation flags, the selected GCP project and the user
 * tier. The init block subscribes to those flows in the injected coroutine scope, feeds each
 * combined snapshot to calculateCurrentState, and then moves the state through the public setters.
 * Completing onboarding also runs one-off side effects such as clearing history for a new user. A
 * logout separately fires the restart event. getStatusBarDescription applies a similar decision
 * order to snapshot values to explain what is blocking the user, returning null when nothing is.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.INITIALIZING
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.ONBOARDED
import com.android.studio.ml.bot.ui.onboarding.OnboardingState.State.ONBOARDING
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.SmlIjBundle.message
import com.google.tools.intellij.aiplugin.analytics.AiPluginOnboardingSessionTracking
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationCacheService.Flags
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService.FlagsState
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.notification.AiPluginGotItToolTipsService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.tier.UserTierService.State as UserTierState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Service that tracks user onboarding.
 */
@Service
@StabilityInferred(parameters = 0)
class AiPluginOnboardingState(private val coroutineScope: CoroutineScope) : OnboardingState {

  companion object {
    /**
     * The platform service container creates the single instance and injects the coroutine scope
     * its constructor needs.
     */
    fun getInstance(): AiPluginOnboardingState =
      service<AiPluginOnboardingState>()
  }

  private val logger = thisLogger()

  /**
   * Holds INITIALIZING until the combined flow first produces a result.
   */
  private val _currentState = MutableStateFlow(INITIALIZING)
  override val currentState: StateFlow<State> = _currentState.asStateFlow()

  /**
   * Has no replay, so a collector that subscribes after a logout does not see that restart event.
   */
  private val _resetOnboarding = MutableSharedFlow<Unit>()
  override val restartOnboarding: SharedFlow<Unit> = _resetOnboarding

  init {
    val tierStateFlow = UserTierService.getInstance().currentState
    val gcpProjectFlow = service<CaicProjectService>().caicProjectId
    val flagFlow = service<ExperimentationFlagsService>().flagsUpdates
    val authFlow = Authenticator.current().authenticationState

    // When a user logs out, we need to reset the onboarding state
    authFlow.onEach {
      if (!it.hasLoggedIn) {
        // With no replay or buffer, emit suspends until current subscribers take the event, and an
        // event emitted while nobody is subscribed is dropped.
        _resetOnboarding.emit(Unit)
      }
    }.launchIn(coroutineScope)

    // Recompute the onboarding state whenever the auth state, flags, GCP project or user tier changes.
    combine(authFlow, flagFlow, gcpProjectFlow, tierStateFlow) { authState, flagsState, currentGcpProject, userTierState ->
      val currentState =
        calculateCurrentState(authState, flagsState, currentGcpProject, userTierState)
      // ONBOARDING and ONBOARDED go through the public setters only when the state changes, so the
      // completion side effects (the settings write, the history check, tracking and the welcome
      // tour) run once per transition to ONBOARDED.
      when (currentState) {
        // Assigning the same value to a StateFlow is a no-op, so repeated INITIALIZING results
        // cause no extra emissions.
        INITIALIZING -> _currentState.tryEmit(INITIALIZING)
        ONBOARDING -> if (_currentState.value != ONBOARDING) setUserHasNotCompletedOnboarding()
        ONBOARDED -> if (_currentState.value != ONBOARDED) setUserHasCompletedOnboarding()
      }
    }.launchIn(coroutineScope)

    currentState
      .combine(service<ExperimentationFlagsService>().flagsUpdates) { state, _ -> state }
      .launchIn(coroutineScope)

    // StateFlow conflates values, so a state that is quickly replaced may never be logged.
    currentState.onEach {
      logger.info("Onboarding state: $it")
    }.launchIn(coroutineScope)
  }

  @VisibleForTesting
  fun calculateCurrentState(
    authState: AuthState,
    flags: FlagsState,
    currentProject: String?,
    userTierState: UserTierState,
  ): State {
    // The order of these checks matters: a logged-out user is sent to ONBOARDING even while the
    // flags are still defaults. For example, logged in with Defaults flags and project "p" gives
    // INITIALIZING.
    if (authState is AuthState.Initializing) return INITIALIZING
    if (!authState.hasLoggedIn) return ONBOARDING
    if (flags == FlagsState.Defaults) return INITIALIZING

    // With tier-aware onboarding on, only Ready together with a non-blank project yields
    // ONBOARDED. Unknown waits as INITIALIZING, and every other tier state shows the onboarding
    // flow.
    return if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      when (userTierState) {
        is UserTierState.Unknown -> {
          logger.info("UserTierService.State.Unknown show Initializing.")
          INITIALIZING
        }

        is UserTierState.LoadCodeAssistCall -> {
          logger.info("UserTierService.State.LoadCodeAssistCall show Onboarding.")
          ONBOARDING
        }

        is UserTierState.UserInput -> {
          logger.info("UserTierService.State.UserInput show Onboarding.")
          ONBOARDING
        }

        is UserTierState.OnboardingCall -> {
          logger.info("UserTierService.State.OnboardingCall show Onboarding.")
          ONBOARDING
        }

        is UserTierState.Ready -> {
          // A whitespace-only project id such as "  " counts as blank, so it still gives
          // ONBOARDING.
          if (currentProject.isNullOrBlank()) {
            logger.info("UserTierService.State.Ready and currentProject is null show Onboarding.")
            ONBOARDING
          }
          else {
            logger.info("UserTierService.State.Ready and currentProject is not null show Timeline.")
            ONBOARDED
          }
        }

        is UserTierState.Error -> {
          logger.info("UserTierService.State.Error show Onboarding.")
          ONBOARDING
        }
      }
    }
    else {
      // Without tier awareness, the project id alone decides once the user is logged in and the
      // flags have loaded.
      if (currentProject.isNullOrBlank()) {
        logger.info("Tiers Disabled and currentProject is null show Onboarding.")
        ONBOARDING
      }
      else {
        logger.info("Tiers Disabled and currentProject is not null show Timeline.")
        ONBOARDED
      }
    }
  }

  override fun setUserHasCompletedOnboarding() {
    val account = Authenticator.current().loggedInUser
    val currentUserEmail = account?.email

    // The completion flag in the app settings is written before any history check or state change.
    service<StudioBotAppSettings>().let {
      it.onboardingCompleted = true
    }

    // If a different user completed onboarding, clear the previous chat history.
    if (currentUserEmail == null) {
      logger.warn("Current user email should not be null here.")
    }
    else {
      val lastLoggedInEmail = service<AiPluginSettingsProvider>().getLastLoggedInEmail()
      // A mismatch clears both the Chat and Agent histories and then stores the new email, so a
      // second completion by the same user keeps the history. A null account email skips this
      // whole step.
      if (currentUserEmail != lastLoggedInEmail) {
        logger.info("Resetting chat history since the user has changed.")
        service<HistoryManager>().clearHistory(ResponseMode.Chat)
        service<HistoryManager>().clearHistory(ResponseMode.Agent)

        service<AiPluginSettingsProvider>().updateLastLoggedInEmail(currentUserEmail)
      }
    }

    // The ONBOARDED state is emitted even when tier-aware onboarding is off; only the tracking,
    // the session reset and the welcome tour below depend on that flag.
    _currentState.tryEmit(ONBOARDED)
    logger.info("Onboarding marked as completed")

    if (!FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) return

    // The tier id is read at completion time and passed to the end-of-onboarding tracking event.
    val tierId = service<UserTierService>().currentUserTierId

    service<UsageTrackerService>().trackOnboardingEnd(tierId)

    // The session tracking is reset after the end event is recorded, so the next onboarding run
    // starts fresh.
    service<AiPluginOnboardingSessionTracking>().prepareForNewOnboarding()

    service<AiPluginGotItToolTipsService>().showWelcomeTour()
  }

  override fun setUserHasNotCompletedOnboarding() {
    // Only the in-memory state changes here; the onboardingCompleted setting written on completion
    // is left as it is.
    _currentState.tryEmit(ONBOARDING)
    logger.info("Onboarding completion has been reset")
  }

  override fun clearOnboardingRelatedSettings(project: Project) {
  }

  /**
   * Gets the status bar description for the given states.
   *
   * @param authState the authentication state of the user
   * @param flags the current experimentation flags
   * @param currentProject the current GCP project
   * @param userTierState the current user tier state
   */
  fun getStatusBarDescription(
    authState: AuthState = Authenticator.current().authenticationState.value,
    flags: Flags = ExperimentationCacheService.getInstance().currentFlags.value,
    currentProject: String? = service<CaicProjectService>().caicProjectId.value,
    userTierState: UserTierState = UserTierService.getInstance().currentState.value,
  ): String? {
    // The defaults read each source's current value at call time, so a call with no arguments
    // describes the live state. The auth check runs first, so a logged-out user sees the
    // logged-out message regardless of the flags.
    if (!authState.hasLoggedIn) {
      return message("aiplugin.completion.statusBarWidget.status.loggedOut")
    }
    // The flags come from ExperimentationCacheService as Flags, not from the FlagsState flow that
    // calculateCurrentState uses.
    if (flags is Flags.Defaults) {
      return message("aiplugin.completion.statusBarWidget.status.flagsNotUpdated")
    }

    if (FeatureFlagsService.getInstance().tierAwareOnboardingEnabled()) {
      // Ready with a non-blank project falls through to null. LoadCodeAssistCall and Unknown share
      // the same "unknown" message, while OnboardingCall and UserInput share the "onboarding"
      // message.
      when (userTierState) {
        is UserTierState.Ready -> {
          if (currentProject.isNullOrBlank()) {
            return message("aiplugin.completion.statusBarWidget.status.gcpProjectNotSelected")
          }
        }

        is UserTierState.OnboardingCall -> return message("aiplugin.completion.statusBarWidget.status.userTierStateOnboarding")
        is UserTierState.UserInput -> return message("aiplugin.completion.statusBarWidget.status.userTierStateOnboarding")
        is UserTierState.Error -> return message("aiplugin.completion.statusBarWidget.status.userTierStateError")
        is UserTierState.LoadCodeAssistCall -> return message("aiplugin.completion.statusBarWidget.status.userTierStateUnknown")
        is UserTierState.Unknown -> return message("aiplugin.completion.statusBarWidget.status.userTierStateUnknown")
      }
    }
    else {
      // With tier awareness off, a missing project is the only blocker left once the user is
      // logged in and the flags have updated.
      if (currentProject.isNullOrBlank()) {
        return message("aiplugin.completion.statusBarWidget.status.gcpProjectNotSelected")
      }
    }

    // A null result means nothing is blocking the user, so there is no status text to show.
    return null
  }
}
