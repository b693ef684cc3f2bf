// Stand-in for the cloud tools' sign-in service: the local account, signed out until a log-in, with a local token; no network, no browser.
package com.google.cloud.developerexperience.cloudcode.intellij.auth

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.gct.login2.GoogleLoginService as IdeAccounts
import java.nio.file.Path
import java.util.UUID

/** Where the browser lands after a sign-in. */
class LandingPages(val success: String, val failure: String)

/** What a sign-in needs from the IDE: a browser, a credential folder, landing pages and the OAuth client. */
interface IntellijLoginClient {
  fun browse(url: String)
  fun getCredentialStoragePath(): Path
  fun getLandingPages(): LandingPages
  fun getOAuthClientId(): String
  fun getOAuthClientNotSoSecret(): String
}

/** A sign-in service, as its users sign out. */
interface GoogleLoginService {
  fun logOut(onComplete: () -> Unit = {})
}

/** Signs the local account in on [logInWithLocalServer] and out on [logOut]. */
open class GoogleLoginServiceImpl(val client: IntellijLoginClient) : GoogleLoginService {
  var loginCredentials: GoogleCredential? = null
    private set
  val isLoggedIn: Boolean get() = loginCredentials != null

  fun logInWithLocalServer() {
    loginCredentials = GoogleCredential().setAccessToken("local-" + UUID.randomUUID())
  }

  /** The local token does not expire. */
  open fun refreshCredentials() {}

  override fun logOut(onComplete: () -> Unit) {
    loginCredentials = null
    onComplete()
  }

  open fun getEmail(): String? = if (isLoggedIn) IdeAccounts.LOCAL_EMAIL else null

  fun createCredentials(): GoogleCredential = GoogleCredential().setAccessToken(loginCredentials?.accessToken)
}
