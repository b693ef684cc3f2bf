/*
 * Maps each active-user value from an upstream flow to an AuthState and forwards it downstream:
 * Authorized when the StudioBotLoginFeature extension reports logged in, otherwise LoggedIn or
 * LoggedOut based on GoogleLoginService.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState
import com.google.gct.login2.CredentialedUser
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.FlowCollector

/** Convert a CredentialedUser into an AuthState */
internal class ActiveUserAuthStateCollector(
  private val downstream: FlowCollector<AuthState>
) :
  FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Any non-null value that is not a CredentialedUser makes this cast throw ClassCastException;
    // a null value gives null userInfo.
    val user = value as CredentialedUser?
    val userInfo = user?.let { Authenticator.UserInfo(it.name, it.picture, it.email) }

    val authState =
      if (LoginFeature.EP_NAME.findExtension(StudioBotLoginFeature::class.java)?.isLoggedIn
          ?: throw RuntimeException(
              "Couldn't find ${StudioBotLoginFeature::class}. Is your extension registered properly?"
            )
      ) {
        // Authorized needs profile data, so a logged-in feature with a null user throws
        // IllegalStateException here.
        AuthState.Authorized(checkNotNull(userInfo))
      } else {
        if (service<GoogleLoginService>().isLoggedIn && userInfo != null) AuthState.LoggedIn(userInfo) else AuthState.LoggedOut
      }

    downstream.emit(authState)
  }
}
