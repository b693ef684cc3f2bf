/*
 * Chooses which onboarding page to show from the authentication state: the tier-based page once
 * the user has logged in, otherwise the sign-in page. It serves both the Swing and the Compose
 * page hooks. The Swing component is picked once from the state at creation, while the Compose
 * content collects the flow and switches pages as the state changes.
 */
package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.util.getSafeCoroutineScope
import com.google.tools.intellij.aiplugin.onboarding.AuthOnboardingPage
import com.google.tools.intellij.aiplugin.onboarding.TierBasedOnboardingPage
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * [OnboardingViewControllerPage] coordinates onboarding between the authentication page and the
 * tier-based page, depending on the current authentication state.
 */
class OnboardingViewControllerPage(
    val project: Project,
    authenticationState: StateFlow<out Authenticator.AuthState> = Authenticator.current().authenticationState,
    private val onAuthenticate: () -> Unit,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : OnboardingProvider.OnboardingPage {

  /**
   * Unchecked cast that narrows the covariant flow type so it can be read as StateFlow<AuthState>;
   * this class only reads from it.
   */
  private val authenticationState = authenticationState as StateFlow<Authenticator.AuthState>
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  /**
   * Starts false and is not updated within this class.
   */
  override val canNavigateForward: StateFlow<Boolean> = MutableStateFlow(false)

  override fun createSwingPageComponent(): JComponent {
    // Read once, so a later login does not swap an already created Swing component.
    return if (authenticationState.value.hasLoggedIn) {
      TierBasedOnboardingPage(project).createSwingPageComponent()
    } else {
      // Login runs in the project's coroutine scope rather than this page's scope, so cancelling
      // the page scope in onNavigateAway does not cancel it.
      AuthOnboardingPage(
        beginSetUp = { getSafeCoroutineScope(project).launch { Authenticator.current().logIn() } },
      ).createSwingPageComponent()
    }
  }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    // The remember call keeps the same flow across recompositions, and collecting it recomposes
    // this content on each new state.
    val state by remember { authenticationState }.collectAsState()
    // Every other state, including states in between, shows the sign-in page and passes it that
    // state.
    if (state is Authenticator.AuthState.LoggedIn || state is Authenticator.AuthState.Authorized) {
      TierBasedComposePage(modifier = modifier.testTag("TierBasedComposePage"), project = project)
    } else {
      AuthComposeOnboardingPage(
        state = state,
        modifier = modifier.testTag("AuthComposeOnboardingPage"),
        productName = ApplicationNameProvider.getInstance(),
        onAuthenticate = onAuthenticate,
      )
    }
  }

  override fun onNavigateAway() {
    scope.cancel()
  }
}
