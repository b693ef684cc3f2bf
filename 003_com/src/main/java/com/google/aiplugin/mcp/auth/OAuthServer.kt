package com.google.aiplugin.mcp.auth

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest
import com.google.api.client.auth.oauth2.ClientParametersAuthentication
import com.google.api.client.auth.oauth2.TokenResponse
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpTransport

/** The authorization code the browser brought back, with the redirect it came to and the PKCE verifier of its request. */
data class AuthorizationCodeHolder(val code: String, val redirectUri: String, val codeVerifier: String)

/** Trades an authorization code for tokens. */
interface OAuthServer {
  fun getToken(holder: AuthorizationCodeHolder): TokenResponse
}

/** An OAuth 2 token endpoint that takes the client's id and secret as request parameters. */
class GenericOAuthServer(
  private val transport: HttpTransport,
  private val tokenEndpoint: String,
  private val clientId: String,
  private val clientSecret: String,
) : OAuthServer {
  override fun getToken(holder: AuthorizationCodeHolder): TokenResponse =
    AuthorizationCodeTokenRequest(transport, McpLoginState.jsonFactory, GenericUrl(tokenEndpoint), holder.code)
      .setRedirectUri(holder.redirectUri)
      .setClientAuthentication(ClientParametersAuthentication(clientId, clientSecret))
      .set("code_verifier", holder.codeVerifier)
      .execute()
}
