/*
 * Implements Authenticator by forwarding the state, token, login and user info to one base
 * authenticator.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.UserInfo
import com.android.tools.idea.flags.StudioFlags
import kotlinx.coroutines.flow.StateFlow

class GoogleLoginAuthenticatorWrapper  : Authenticator {
  /**
   * The base is chosen once per instance: the incremental authenticator when the settings-account
   * flag is on, otherwise the plain one, and later flag changes do not affect it.
   */
  private val base: Authenticator = if (StudioFlags.ENABLE_SETTINGS_ACCOUNT_UI.get()) {
    GoogleLoginIncrementalAuthenticator()
  } else {
    GoogleLoginAuthenticator()
  }
  override val authenticationState: StateFlow<AuthState>
    get() = base.authenticationState

  override val oauthToken: String?
    get() = base.oauthToken

  override suspend fun logIn(scopes: List<String>) {
    return base.logIn(scopes)
  }

  override fun getUserInfo(): UserInfo = base.getUserInfo()
}
