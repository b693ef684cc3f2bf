package com.android.studio.ml

import com.android.studio.ml.aida.AidaEndpoint
import com.intellij.openapi.extensions.ExtensionPointName
import java.awt.Image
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

  data class UserInfo(val name: String?, val email: String, val profilePicture: Image?)

  fun getUserInfo(): UserInfo

  /**
   * LoggedIn and Authorized both report profile info, but only Authorized reports API access.
   * LoggedOut and LoggingIn report neither.
   */
  sealed class AuthState(val hasProfileInfo: Boolean = false, val hasAuthorized: Boolean = false) {
    override fun toString(): String {
      return "AuthState.${javaClass.simpleName}(hasProfileInfo=$hasProfileInfo, hasAuthorized=$hasAuthorized)"
    }

    object LoggedIn : AuthState(hasProfileInfo = true)
    // User is logged in, and access to APIs has been authorized
    object Authorized : AuthState(hasProfileInfo = true, hasAuthorized = true)
    object LoggedOut : AuthState()
    object LoggingIn : AuthState()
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
