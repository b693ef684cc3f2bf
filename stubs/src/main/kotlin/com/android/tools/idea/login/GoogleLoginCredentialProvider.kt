// Stand-in for the host's Gemini credential provider: the signed-in account's access token as a JSON token response.
package com.android.tools.idea.login

import com.google.api.client.auth.oauth2.TokenResponse
import com.google.gct.login2.GoogleLoginService

object GoogleLoginCredentialProvider {
  /** Null while no account is signed in. */
  @JvmStatic fun getGeminiAccessTokenAsJson(): String? {
    val credential = GoogleLoginService.getInstance().activeUserFlow.value?.credential ?: return null
    return credential.jsonFactory.toString(TokenResponse().setAccessToken(credential.accessToken).setExpiresInSeconds(credential.expiresInSeconds))
  }
}
