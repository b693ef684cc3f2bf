/*
 * Extends GoogleLoginServiceImpl with the plugin's login client and keeps the current
 * authenticator in step: after each credential refresh or logout it calls
 * AiPluginAuthenticator.updateAuthState. It also exposes endpoint roots, returns a fixed email in
 * integration test mode, and builds a CredentialedUser from the current credentials.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.android.studio.ml.Authenticator
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.cloud.developerexperience.cloudcode.intellij.auth.GoogleLoginServiceImpl
import com.google.cloud.tools.intellij.login.CredentialedUser
import com.google.cloud.tools.intellij.login.sdk.ExtendedCredential
import com.google.cloud.tools.intellij.service.ApiEndpointOverride
import com.google.cloud.tools.intellij.service.EndpointOverrideUrl
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.integration.isIntegrationTestMode
import com.intellij.openapi.components.service

/**
 * An implementation of a GoogleLoginService, extending  our existing GoogleLoginService.
 */
open class AiPluginLoginService : GoogleLoginServiceImpl(AiPluginIntelliJLoginClient()) {
  private val apiEndpointOverride = ApiEndpointOverride()

  /**
   * Read from ApiEndpointOverride on every access rather than stored.
   */
  val oauth2RootUrl: String
    get() = apiEndpointOverride.getRootUrl(EndpointOverrideUrl.OAUTH2)

  val openidConnectRootUrl: String
    get() = apiEndpointOverride.getRootUrl(EndpointOverrideUrl.OPENID_CONNECT)

  companion object {
    // Returns the application-level service registered for this class.
    fun getInstance(): AiPluginLoginService =
      service<AiPluginLoginService>()
  }

  override fun refreshCredentials() {
    super.refreshCredentials()
    // Runs after the parent refresh, so the authenticator sees the new credentials.
    updateAuthState()
  }

  override fun logOut(onComplete: () -> Unit) {
    // The state update runs inside the parent's completion callback and before the caller's
    // onComplete, so the caller sees the new state.
    super.logOut {
      updateAuthState()
      onComplete()
    }
  }

  override fun getEmail(): String? {
    if (isIntegrationTestMode()) {
      return "test_user_email"
    }

    return super.getEmail()
  }

  fun createCredentialedUser(): CredentialedUser? {
    // Returns null when nobody is logged in or no email is known.
    if (!isLoggedIn) {
      return null
    }

    val email = getEmail() ?: return null
    val credential: GoogleCredential = createCredentials()
    // Wraps the Google credential together with the client values and its current access token.
    val googleCredential = ExtendedCredential(
      credential,
      "YOUR_OAUTH_CLIENT_ID",
      "YOUR_OAUTH_CLIENT_SECRET",
      credential.accessToken
    )
    return doCreateCredentialedUser(email, true, googleCredential)
  }

  fun getLoggedInUser(email: String?): CredentialedUser? {
    val currentUser = createCredentialedUser()
    // Returns the user only when the emails match; asking for "a@x" while "b@x" is logged in gives
    // null.
    return if (currentUser?.email == email) currentUser else null
  }

  private fun updateAuthState() {
    val authenticator = Authenticator.current()
    // Only an AiPluginAuthenticator is updated; any other current authenticator is left as is.
    if (authenticator is AiPluginAuthenticator) {
      authenticator.updateAuthState()
    }
  }

  @VisibleForTesting
  open fun doCreateCredentialedUser(email: String, active: Boolean, extendedCredential: ExtendedCredential): CredentialedUser {
    return CredentialedUser(email, active, extendedCredential)
  }
}
