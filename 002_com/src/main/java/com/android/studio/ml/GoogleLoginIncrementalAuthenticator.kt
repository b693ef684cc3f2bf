/*
 * Holds an AuthState that starts as LoggedOut and is refreshed from GoogleLoginService's
 * active-user flow through ActiveUserAuthStateFlow. logIn sets LoggingIn first, and later states
 * arrive through that same flow. Token and profile reads query the feature extension and active
 * user on demand.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.util.applicationScope
import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

// Authenticator backed by the GoogleLoginService, with the Studio Bot login feature
// tracking the account's authorization
internal class GoogleLoginIncrementalAuthenticator : Authenticator {
  private val _authStateFlow: MutableStateFlow<AuthState> = MutableStateFlow(AuthState.LoggedOut)

  override val authenticationState: StateFlow<AuthState> = _authStateFlow.asStateFlow()

  init {
    // Collection runs for the lifetime of applicationScope, and each upstream value replaces the
    // current state.
    ActiveUserAuthStateFlow(service<GoogleLoginService>().activeUserFlow)
      .onEach { _authStateFlow.emit(it) }
      .launchIn(applicationScope)
  }

  /**
   * Null when the feature holds no credential; throws RuntimeException if the extension isn't
   * registered.
   */
  override val oauthToken: String?
    get() =
      (LoginFeature.EP_NAME.findExtension(StudioBotLoginFeature::class.java)
          ?: throw RuntimeException(
            "Couldn't find ${StudioBotLoginFeature::class}. Is your extension registered properly?"
          ))
        .credential()
        ?.accessToken

  override fun getUserInfo(): Authenticator.UserInfo {
    // Throws IllegalStateException unless the current state's hasProfileInfo is true.
    check(authenticationState.value.hasProfileInfo) {
      "Cannot get profile information before logging in."
    }

    val user =
      checkNotNull(service<GoogleLoginService>().activeUserFlow.value) {
        "Unexpected error - logged in, but no active user"
      } as CredentialedUser
    return Authenticator.UserInfo(
      fullName = user.name,
      pictureUrl = user.picture,
      email = user.email,
    )
  }

  override suspend fun logIn(scopes: List<String>) {
    // tryEmit on a MutableStateFlow always succeeds, so LoggingIn is visible before the login call
    // suspends.
    _authStateFlow.tryEmit(AuthState.LoggingIn)
    service<GoogleLoginService>().logIn(
      setOf(
        LoginFeature.EP_NAME.findExtension(StudioBotLoginFeature::class.java)
          ?: throw RuntimeException(
            "Couldn't find ${StudioBotLoginFeature::class}. Is your extension registered properly?"
          )
      )
    )
  }
}
