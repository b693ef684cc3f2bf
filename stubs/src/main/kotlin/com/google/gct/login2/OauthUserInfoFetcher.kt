// Stand-in for the cloud tools' user profile look-up: answers for the local account's token alone; no network.
package com.google.cloud.tools.intellij.oauth

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.gct.login2.GoogleLoginService

/** An account's profile. */
class Userinfo(val email: String, val name: String?, val picture: String?)

object OauthUserInfoFetcher {
  fun getUserInfo(credential: GoogleCredential): Userinfo =
    if (credential.accessToken?.startsWith("local-") == true) Userinfo(GoogleLoginService.LOCAL_EMAIL, "Local user", null) else error("Unknown token")
}
