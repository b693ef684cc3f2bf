/*
 * Keeps the result of one OAuth login: the user's email and a refreshable credential.
 * loginAndCreate runs the browser authorization, exchanges the returned code for tokens through
 * oAuthServer and builds an instance from that token response. The token-response constructor
 * reads the email from the id_token, then wraps the tokens in a Credential held in an atomic
 * reference. isLoggedIn, fetchAccessToken and getCredential all read that reference, and
 * fetchAccessToken refreshes the token when it is close to expiring.
 */
package com.google.aiplugin.mcp.auth

import com.google.api.client.auth.oauth2.BearerToken
import com.google.api.client.auth.oauth2.ClientParametersAuthentication
import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.auth.oauth2.TokenResponse
import com.google.api.client.auth.openidconnect.IdToken
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import java.io.IOException
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.annotations.VisibleForTesting

/**
 * State describing a log-in.
 */
open class McpLoginState
@VisibleForTesting
constructor(
  private val transport: HttpTransport,
  private val oAuthServer: OAuthServer,
  private val authMetadata: AuthMetadata,
  /** The user's email if it could be extracted from the id_token in the authResponse. */
  val email: String?
) {

  internal constructor(
    transport: HttpTransport,
    oAuthServer: OAuthServer,
    authMetadata: AuthMetadata,
    authResponse: TokenResponse
  ) : this(
    transport, oAuthServer, authMetadata, extractEmail(authResponse)
  ) {
    // This runs after the primary constructor has set up oAuthData, so the reference exists;
    // isLoggedIn is false until this call stores the credential.
    updateUserCredentials(authResponse)
  }

  // Holds null until credentials are stored, and each update replaces the whole value.
  protected val oAuthData: AtomicReference<OAuthData> = AtomicReference(null)

  open fun isLoggedIn(): Boolean = oAuthData.get() != null

  open fun fetchAccessToken(): String? =
    oAuthData.get()?.let { lastOAuthData ->
      val credential = lastOAuthData.credential
      // Refresh when 30 seconds or less remain: 25 triggers a refresh before the read, 31 returns
      // the current token. On success refreshToken updates this same Credential, so the read below
      // returns the new token.
      if (credential.expiresInSeconds <= 30) {
        lastOAuthData.credential.refreshToken()
      }
      return credential.accessToken
    }

  open fun getCredential(): Credential? = oAuthData.get()?.credential

  private fun makeCredential(
    accessToken: String?,
    refreshToken: String,
    accessTokenExpiryTimeInSeconds: Long
  ): Credential =
    Credential.Builder(BearerToken.authorizationHeaderAccessMethod()).run {
      // The token endpoint and the client id and secret let refreshToken call the token server
      // with no other setup.
      setTokenServerEncodedUrl(authMetadata.tokenEndpoint)
      setJsonFactory(McpLoginState.jsonFactory)
      setTransport(this@McpLoginState.transport)
      setClientAuthentication(ClientParametersAuthentication(
        authMetadata.clientId, authMetadata.clientSecret))
      build().apply {
        setAccessToken(accessToken)
        setRefreshToken(refreshToken)
        // The relative lifetime becomes an absolute expiry from the current clock, so
        // expiresInSeconds counts down from here.
        setExpiresInSeconds(accessTokenExpiryTimeInSeconds)
      }
    }

  private fun updateUserCredentials(tokenResponse: TokenResponse) {
    val accessToken = tokenResponse.accessToken
    val refreshToken = tokenResponse.refreshToken
    val expiresInSeconds = tokenResponse.expiresInSeconds
    val newOAuthData = OAuthData(
      makeCredential(accessToken, refreshToken, expiresInSeconds)
    )
    // Any previous credential is dropped, not merged.
    oAuthData.updateAndGet { previousData ->
      newOAuthData
    }
  }

  open class OAuthData(
    val credential: Credential
  )

  companion object {
    internal val jsonFactory: JsonFactory = GsonFactory()

    private fun extractEmail(authResponse: TokenResponse): String? {
      // A missing or non-string id_token gives a null email but does not stop the login.
      val idToken = authResponse.get("id_token") as? String ?: return null
      try {
        val jws = IdToken.parse(jsonFactory, idToken)
        // The token is only parsed here, and a payload without a string email claim also gives
        // null.
        return jws.payload["email"] as? String
      } catch (e: IOException) {
        getLogger().warn("Couldn't parse JWS", e)
        return null
      }
    }

    fun loginAndCreate(
      authMetadata: AuthMetadata,
      transport: HttpTransport,
      oAuthServer: OAuthServer,
    ): McpLoginState? {
      val uiFacade = McpUiFacade(authMetadata.clientId, authMetadata.authorizationEndpoint)
      var result: McpLoginState? = null
      // The callback sets result as a side effect, and its credential is handed back to the UI
      // flow.
      val success = uiFacade.interactWithBrowser(
        authMetadata.scopes.toList()) { authorizationCodeHolder ->
          val tokenResponse = oAuthServer.getToken(authorizationCodeHolder)
          result = McpLoginState(transport, oAuthServer, authMetadata, tokenResponse)
          result!!.getCredential()
        }
      // If the browser interaction reports failure, null is returned even when result was already
      // set.
      return if (success) result else null
    }
  }
}
