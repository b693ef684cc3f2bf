package com.google.tools.intellij.aiplugin.integration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import kotlinx.coroutines.flow.MutableStateFlow

/** Whether the IDE runs the plug-in's integration tests: the system property aiplugin.integration.test is true. */
fun isIntegrationTestMode(): Boolean = java.lang.Boolean.getBoolean("aiplugin.integration.test")

/** The authenticator of integration tests: signs the test user in when asked, out on log-out. */
class AiPluginIntegrationTestAuthenticator : Authenticator {
  override val authenticationState = MutableStateFlow<AuthState>(AuthState.LoggedOut)

  override val oauthToken: String?
    get() = "test_token".takeIf { isAuthorized() }

  override suspend fun logIn(scopes: List<String>) {
    authenticationState.value = AuthState.Authorized(Authenticator.UserInfo(null, null, "test_user_email"))
  }

  override suspend fun logOut() {
    authenticationState.value = AuthState.LoggedOut
  }
}
