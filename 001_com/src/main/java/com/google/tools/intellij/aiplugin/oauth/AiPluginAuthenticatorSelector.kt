/*
 * Forwards every Authenticator member to one inner authenticator chosen at construction: the
 * integration-test one when test mode is active, otherwise AiPluginAuthenticator.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.google.tools.intellij.aiplugin.integration.AiPluginIntegrationTestAuthenticator
import com.google.tools.intellij.aiplugin.integration.isIntegrationTestMode
import kotlinx.coroutines.flow.StateFlow

/**
 * An [Authenticator] implementation that selects the appropriate authenticator based on whether integration test mode is active.
 */
class AiPluginAuthenticatorSelector : Authenticator {

  /**
   * Chosen once; switching test mode later does not change the delegate.
   */
  private val authenticator: Authenticator = if (isIntegrationTestMode()) {
    AiPluginIntegrationTestAuthenticator()
  } else {
    AiPluginAuthenticator()
  }

  /**
   * The delegate's own flow, captured at construction, so collectors see its emissions directly.
   */
  override val authenticationState: StateFlow<AuthState> = authenticator.authenticationState

  override val oauthToken: String?
    get() = authenticator.oauthToken

  override fun isLoggedIn(): Boolean = authenticator.isLoggedIn()

  override suspend fun logIn(scopes: List<String>) {
    authenticator.logIn(scopes)
  }

  override suspend fun logOut() {
    authenticator.logOut()
  }

  override fun shouldShowLogOutInStatusBar(): Boolean {
    return authenticator.shouldShowLogOutInStatusBar()
  }

  /**
   * Update authentication state
   */
  internal fun updateAuthState() {
    // In integration test mode this does nothing.
    if (authenticator is AiPluginAuthenticator) {
      authenticator.updateAuthState()
    }
  }
}
