/*
 * Backs the sign-in onboarding step by exposing the shared authentication state to both a Swing
 * panel and a Compose view, each of which triggers `onAuthenticate` for login. An init-time
 * coroutine combines that state with the experimentation flag updates to drive
 * `canNavigateForward`. The coroutine runs in this page's own scope until `onNavigateAway` cancels
 * it.
 */
package com.google.tools.intellij.aiplugin.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider.OnboardingPage
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService.FlagsState
import com.google.tools.intellij.aiplugin.onboarding.compose.AuthComposeOnboardingPage
import com.intellij.openapi.components.service
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn

/** An [OnboardingPage] which lets the user authenticate. */
class AuthOnboardingPage(
  private val authenticationState: StateFlow<AuthState> = Authenticator.current().authenticationState,
  defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val onAuthenticate: () -> Unit,
) : OnboardingPage {

  /**
   * Reads the email from the profile info of whatever auth state is current at call time. The
   * panel calls it only after seeing an authorized state.
   */
  private val accountProvider: () -> String = {
    authenticationState.value.requireProfileInfo().email
  }

  /**
   * Starts false, so forward navigation stays blocked until the combined flows first produce a
   * result.
   */
  private val _canNavigateForward: MutableStateFlow<Boolean> = MutableStateFlow(false)
  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward


  /**
   * Each call builds a new panel that shares this page's auth state and callbacks.
   */
  override fun createSwingPageComponent(): JComponent =
    AuthOnboardingPagePanel(authenticationState, ApplicationNameProvider.getInstance(), onAuthenticate, accountProvider)

  /**
   * Kotlin initializes properties in declaration order, so this is set before the init block below
   * launches into it.
   */
  private val scope: CoroutineScope =
    CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  init {
    // Moving forward needs both an authorized state and flags other than `FlagsState.Defaults`.
    // For example, authorized with default flags gives false, and authorized with updated flags
    // gives true.
    val experimentationFlagsService = service<ExperimentationFlagsService>()
    // Moving on requires a signed-in user and flags that are no longer the defaults.
    authenticationState
      .combine(experimentationFlagsService.flagsUpdates) { authState, flagsState ->
        if (authState.hasAuthorized) {
          // `combine` recomputes this when either flow emits, but only after both have emitted at
          // least once.
          _canNavigateForward.emit(flagsState != FlagsState.Defaults)
        } else {
          _canNavigateForward.emit(false)
        }
      }
      .launchIn(scope)
  }

  /**
   * Stops the combine collection; `canNavigateForward` then keeps the last value it emitted.
   */
  override fun onNavigateAway() {
    scope.cancel()
  }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    // `collectAsState` recomposes this content on every auth state change.
    val authState by authenticationState.collectAsState()
    AuthComposeOnboardingPage(
      authState,
      modifier,
      ApplicationNameProvider.getInstance(),
      onAuthenticate)
  }
}
