/*
 * Publishes the plugin's login state as a StateFlow and supplies the token and profile of the user
 * held by the AiPluginLoginService singleton. logIn runs the local-server login, fetches the
 * profile, reports how long that took, then emits Authorized. updateAuthState works the state out
 * again from the login service: LoggedOut when nobody is logged in, otherwise Authorized once a
 * profile is found. The profile is cached in googleUserInfo, filled at most once until it is
 * cleared, and cleared whenever LoggedOut is emitted.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.UserInfo
import com.google.cloud.tools.intellij.oauth.OauthUserInfoFetcher
import com.google.common.base.Stopwatch
import com.google.tools.intellij.aiplugin.analytics.AiPluginOnboardingSessionTracking
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AiPluginAuthenticator : Authenticator {
  /**
   * Stays Initializing until logIn or updateAuthState first emits; tryEmit on a MutableStateFlow
   * never suspends and replaces the current value.
   */
  private val _authStateFlow = MutableStateFlow<AuthState>(AuthState.Initializing)

  override val authenticationState: StateFlow<AuthState> = _authStateFlow.asStateFlow()

  @Volatile private var googleUserInfo: UserInfo? = null

  /**
   * Read from the login service on every access, so it reflects refreshed credentials.
   */
  override val oauthToken: String? get() = AiPluginLoginService.getInstance().loginCredentials?.accessToken

  override suspend fun logIn(scopes: List<String>) {
    // Times both the login and the profile fetch; the elapsed time goes to the usage tracker.
    val stopwatch = Stopwatch.createStarted()
    AiPluginLoginService.getInstance().logInWithLocalServer()
    updateUserInfoWithProfilePicture()
    service<UsageTrackerService>().trackOnboardingLogin(stopwatch.elapsed())
    // getUserInfo throws IllegalStateException when neither a profile nor an email is available,
    // so logIn fails before emitting.
    _authStateFlow.tryEmit(
      AuthState.Authorized(getUserInfo())
    )
  }

  override suspend fun logOut(){
    // When nobody is logged in this does nothing, and the onboarding tracking is not reset.
    if (AiPluginLoginService.getInstance().isLoggedIn) {
      AiPluginLoginService.getInstance().logOut()
      service<AiPluginOnboardingSessionTracking>().prepareForNewOnboarding()
    }

  }

  override fun shouldShowLogOutInStatusBar(): Boolean {
    return true
  }

  override fun getUserInfo(): UserInfo {
    // Falls back to an email-only profile that is rebuilt on each call and not cached.
    return googleUserInfo ?: googleUserInfoByEmail() ?: error("User is logged in, but no info are available")
  }

  internal fun updateAuthState() {
    if (!AiPluginLoginService.getInstance().isLoggedIn) {
      googleUserInfo = null
      _authStateFlow.tryEmit(AuthState.LoggedOut)
      return
    }
    // If logged in, try to get user info.
    updateUserInfoWithProfilePicture()
    // Re-check login status *and* userInfo immediately after the call.
    val currentUserInfo = googleUserInfo
    // Login status is checked again because the user can log out while the profile is being
    // fetched.
    if (AiPluginLoginService.getInstance().isLoggedIn && currentUserInfo != null) {
      _authStateFlow.tryEmit(AuthState.Authorized(currentUserInfo))
    } else {
      // These branches only pick the log message; both end by clearing the cache and emitting
      // LoggedOut.
      if (currentUserInfo == null && AiPluginLoginService.getInstance().isLoggedIn) {
        Logger.getInstance(AiPluginAuthenticator::class.java)
          .warn("User info could not be retrieved even though user appears logged in. Treating as logged out.")
      } else if (!AiPluginLoginService.getInstance().isLoggedIn) {
        Logger.getInstance(AiPluginAuthenticator::class.java)
          .info("User logged out during auth state update.")
      }
      googleUserInfo = null
      _authStateFlow.tryEmit(AuthState.LoggedOut)
    }
  }

  private fun updateUserInfoWithProfilePicture() {
    if (googleUserInfo == null && AiPluginLoginService.getInstance().isLoggedIn) {
      // runCatching turns any exception from the fetcher into null, which leads to the email
      // fallback.
      val userInfo = runCatching {
        OauthUserInfoFetcher.getUserInfo(AiPluginLoginService.getInstance().createCredentials())
      }.getOrNull()

      googleUserInfo = userInfo?.let {
        userInfo.toGoogleUserInfo()
      } ?: run {
        Logger.getInstance(AiPluginAuthenticator::class.java)
          .warn("Failed to fetch user info via OauthUserInfoFetcher, falling back to email only")
        // May still be null when no email is known, leaving the cache empty so the next call tries
        // again.
        googleUserInfoByEmail()
      }
    }
  }

  private fun googleUserInfoByEmail(): UserInfo? {
    return AiPluginLoginService.getInstance().getEmail()?.let {
      UserInfo(fullName = null, pictureUrl = null, email = it, customPictureUrl = null)
    } ?: run {
      Logger.getInstance(AiPluginAuthenticator::class.java).warn(
        "The email address for the logged-in user is not available (null)"
      )
      null
    }
  }
}
