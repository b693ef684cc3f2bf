/*
 * Shows either the tier-based onboarding page or the sign-in page, depending on whether the user
 * has logged in, in both Swing and Compose form. The Swing path reads the auth state once when the
 * component is built, while the Compose path collects the state flow so the page switches as soon
 * as the state changes. Forward navigation stays false within this class, and leaving the page
 * cancels the class's coroutine scope.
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
 * Presents the Compose version of the onboarding page for the OnboardingViewController.
 *
 * @param project The [Project] used by the tier-based page and for launching sign-in.
 * @param authenticationState the authentication state that is being used to determine which page to
 *   show.
 * @param onAuthenticate Used for the sign-in button on the Compose auth page.
 */
class OnboardingViewControllerPage(
  val project: Project,
  private val authenticationState: StateFlow<Authenticator.AuthState> =
    Authenticator.current().authenticationState,
  private val onAuthenticate: () -> Unit,
  defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : OnboardingProvider.OnboardingPage {
  /**
   * SupervisorJob keeps a failing child coroutine from cancelling its siblings, and the class
   * simple name labels the scope's coroutines.
   */
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(javaClass.simpleName))

  /**
   * Starts at false and is not updated anywhere in this class.
   */
  override val canNavigateForward: StateFlow<Boolean> = MutableStateFlow(false)

  /**
   * The state is read only once here, so a component built before login keeps the sign-in page.
   * Its button calls Authenticator.logIn on the project's scope instead of calling onAuthenticate.
   */
  override fun createSwingPageComponent(): JComponent =
    if (authenticationState.value.hasLoggedIn) {
      TierBasedOnboardingPage(project).createSwingPageComponent()
    } else {
      AuthOnboardingPage {
          project.getSafeCoroutineScope().launch { Authenticator.current().logIn() }
        }
        .createSwingPageComponent()
    }

  @Composable
  override fun ComposePageContent(modifier: Modifier) {
    // remember keeps the same flow across recompositions, and collectAsState recomposes on each
    // new auth state.
    val authState by remember { authenticationState }.collectAsState()

    // Both Authorized and LoggedIn show the tier page; every other state shows the sign-in page,
    // which is handed that state.
    when (authState) {
      is Authenticator.AuthState.Authorized,
      is Authenticator.AuthState.LoggedIn -> TierBasedComposePage(modifier.testTag("TierBasedComposePage"), project)
      else ->
        AuthComposeOnboardingPage(
          authState,
          modifier.testTag("AuthComposeOnboardingPage"),
          ApplicationNameProvider.getInstance(),
          onAuthenticate,
        )
    }
  }

  /**
   * A cancelled scope cannot launch again, so this page object should not be reused after
   * navigating away.
   */
  override fun onNavigateAway() {
    scope.cancel()
  }
}
