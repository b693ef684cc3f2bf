/*
 * Adapts the login service's active-user flow into authentication states and reads the access
 * token from the registered login feature.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.util.applicationScope
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

// Authenticator backed by the GoogleLoginService, whose sign-in authorizes every registered login
// feature at once
internal class GoogleLoginAuthenticator : Authenticator {
  /**
   * Shared eagerly in the application scope, so collection starts at once and readers see
   * Initializing until the first converted state arrives.
   */
  override val authenticationState: StateFlow<AuthState> =
    ActiveUserAuthStateFlow(service<GoogleLoginService>().activeUserFlow)
      .stateIn(applicationScope, SharingStarted.Eagerly, AuthState.Initializing)

  /**
   * Null when that login feature extension is not registered or holds no credential.
   */
  override val oauthToken: String?
    get() = LoginFeature.EP_NAME.findExtension(StudioBotLoginFeature::class.java)?.credential()?.accessToken

  override suspend fun logIn(scopes: List<String>) {
    service<GoogleLoginService>().logIn(LoginFeature.EP_NAME.extensionList.toSet())
  }
}
