/*
 * Serves the first onboarding page, which blocks forward navigation until the user has
 * authenticated and is not geolocked. The authentication and geolock flows are combined into one
 * forward-navigation flag on a coroutine scope owned by the page. That scope starts in init and is
 * cancelled in onNavigateAway. The same flows drive both the Swing panel and the Compose content.
 */
package com.android.studio.ml.bot.ui.onboarding.aida

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaOnboardingAuthenticationPage
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.geolock.GeolockChecker
import com.intellij.ide.BrowserUtil

import javax.swing.JComponent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * First page of the Aida onboarding. Shows the authentication UI and blocks the user from
 * navigating forward until they have authenticated and are not geolocked.
 */
@Suppress("AndroidJdkLibsChecker")
internal class AidaOnboardingPage1(
    private val authenticationState: StateFlow<Authenticator.AuthState>,
    private val geolockState: StateFlow<GeolockChecker.GeolockState>,
    defaultDispatcher: CoroutineDispatcher,
    private val appNameProvider: ApplicationNameProvider,
    private val onAuthenticate: () -> Unit,
) : OnboardingProvider.OnboardingPage {
  /**
   * Starts false, so forward navigation stays blocked until the combined flows report
   * authorization and no geolock.
   */
  private val _canNavigateForward = MutableStateFlow(false)
  override val canNavigateForward: StateFlow<Boolean> = _canNavigateForward
  /**
   * SupervisorJob keeps one failing child from cancelling the scope, and the name tags coroutines
   * with this class name.
   */
  private val scope: CoroutineScope =
      CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(javaClass.simpleName))

  init {
    // Both inputs are StateFlows, so combine emits as soon as it is collected. For example, an
    // authorized state with any geolock value other than NotBlocked yields false.
    combine(authenticationState, geolockState) { authState, geolock ->
          return@combine authState.hasAuthorized && geolock == GeolockChecker.GeolockState.NotBlocked
        }
        .onEach { _canNavigateForward.emit(it) }
        .launchIn(scope)
  }

  override fun createSwingPageComponent(): JComponent =
      OnboardingPage1Panel(authenticationState, geolockState, appNameProvider, onAuthenticate)

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    val authState by authenticationState.collectAsState()
    val isGeolocked by geolockState.collectAsState()

    // The trailing lambda receives a link target from the page and opens it with
    // BrowserUtil.browse.
    AidaOnboardingAuthenticationPage(
        // Constrain the width to ensure the text composable wraps.
        modifier =
            modifier.testTag("chat.onboarding.authentication.root").widthIn(min = 300.dp, max = 500.dp),
        appNameProvider = appNameProvider,
        authenticationState = authState,
        isGeolocked = isGeolocked,
        onAuthenticate = onAuthenticate,
    ) { BrowserUtil.browse(it) }
  }

  /**
   * Cancelling stops the combine collector, so canNavigateForward keeps its last emitted value
   * after this call.
   */
  override fun onNavigateAway() {
    scope.cancel()
  }
}
