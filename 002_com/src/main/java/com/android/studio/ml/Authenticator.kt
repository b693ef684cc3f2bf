package com.android.studio.ml

import com.android.studio.ml.aida.AidaEndpoint
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * Provides the capability to authenticate for ML service use.
 */
interface Authenticator {

  /**
   * The default scopes request AIDA access plus the user-info scope.
   */
  suspend fun logIn(
    scopes: List<String> = AidaEndpoint.AIDA_SCOPES +
                           SCOPE_USERINFO
  )

  /** Authenticators whose accounts the IDE keeps leave signing out to the IDE. */
  suspend fun logOut() {}

  fun shouldShowLogOutInStatusBar(): Boolean = false

  /**
   * Reads the current snapshot, so a user still in LoggingIn counts as not logged in.
   */
  fun isLoggedIn(): Boolean {
    return authenticationState.value.hasProfileInfo
  }

  fun isAuthorized(): Boolean {
    return authenticationState.value.hasAuthorized
  }

  val oauthToken: String?

  val authenticationState: StateFlow<AuthState>

  // Whether the client running this authenticator is Android Studio.
  fun clientIsStudio() = true

  data class UserInfo(val fullName: String?, val pictureUrl: String?, val email: String, val customPictureUrl: String? = null) {
    val friendlyName: String get() = fullName ?: email
  }

  fun getUserInfo(): UserInfo = authenticationState.value.requireProfileInfo()

  val loggedInUser: UserInfo? get() = (authenticationState.value as? AuthState.HasProfileInfo)?.userInfo

  /**
   * LoggedIn and Authorized both report profile info, but only Authorized reports API access.
   * LoggedOut, LoggingIn and Initializing report neither.
   */
  sealed class AuthState(val hasProfileInfo: Boolean = false, val hasAuthorized: Boolean = false) {
    val hasLoggedIn: Boolean get() = hasProfileInfo

    fun requireProfileInfo(): UserInfo = checkNotNull((this as? HasProfileInfo)?.userInfo) { "No profile information in $this" }

    override fun toString(): String {
      return "AuthState.${javaClass.simpleName}(hasProfileInfo=$hasProfileInfo, hasAuthorized=$hasAuthorized)"
    }

    interface HasProfileInfo { val userInfo: UserInfo }

    data class LoggedIn(override val userInfo: UserInfo) : AuthState(hasProfileInfo = true), HasProfileInfo
    // User is logged in, and access to APIs has been authorized
    data class Authorized(override val userInfo: UserInfo) : AuthState(hasProfileInfo = true, hasAuthorized = true), HasProfileInfo
    object LoggedOut : AuthState()
    object LoggingIn : AuthState()
    // The state is not known yet
    object Initializing : AuthState()
  }

  companion object {

    @VisibleForTesting
    val EP_NAME = ExtensionPointName.create<Authenticator>("com.android.sml.authenticator")

    fun current(): Authenticator {
      // single() throws when no authenticator, or more than one, is registered under this
      // extension point.
      return EP_NAME.extensionList.single()
    }

    const val SCOPE_USERINFO: String = "https://www.googleapis.com/auth/userinfo#email"
  }
}
