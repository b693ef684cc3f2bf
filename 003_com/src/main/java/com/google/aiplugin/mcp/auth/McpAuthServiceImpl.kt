/*
 * Manages OAuth login for MCP servers as an application-wide service. When the MCP auth flag is on
 * at construction, it rebuilds a login state for each server that has a settings entry, a stored
 * client secret and a stored refresh token. Each rebuilt state that reports logged in is
 * registered with CredentialedMcpServersManager. authenticate and getClientId both go through
 * getOrCreateAuthData, which reuses stored client data or fetches server metadata and registers a
 * new client dynamically. New client data is kept in settings and the client secret in the secret
 * store, while a successful login saves its refresh token under a per-server key.
 */
package com.google.aiplugin.mcp.auth

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.mcp.config.McpHttpClient
import com.google.api.client.auth.oauth2.TokenResponse
import com.google.api.client.http.javanet.NetHttpTransport
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import io.ktor.client.call.body
import io.ktor.client.request.get

@Service(Service.Level.APP)
internal class McpAuthServiceImpl : McpAuthService {
  private val settings: McpApplicationSettings = service()
  private val secretStore: McpSecretStore = service()

  init {
    if (StudioBotFlags.instance.isMcpAuthEnabled) {
      restoreLoginStates()
    }
  }

  private fun restoreLoginStates() {
    for (serverName in settings.serverAuthData.keys) {
      // Keys come from serverAuthData, but the lookup can still return null; such servers are
      // skipped.
      val authData = settings.getServerAuthData(serverName) ?: continue
      val clientSecret = secretStore.retrieve(getClientSecretKey(serverName))
      val refreshToken = secretStore.retrieve(getRefreshTokenKey(serverName))

      // A server missing either secret is skipped without logging, so it stays logged out until
      // authenticate runs for it.
      if (clientSecret == null || refreshToken == null) {
        continue
      }

      // checkNotNull throws IllegalStateException when the stored metadata or either endpoint is
      // absent.
      val metadata = checkNotNull(authData.authServerMetadata)
      val authMetadata =
        AuthMetadata(
          issuerUrl = metadata.issuer,
          clientId = authData.clientId,
          clientSecret = clientSecret,
          authServerAuthorizationEndpoint = checkNotNull(metadata.authorizationEndpoint),
          authServerTokenEndpoint = checkNotNull(metadata.tokenEndpoint),
          scopes = authData.scope.split(" ").toSet(),
        )

      val transport = NetHttpTransport()
      val tokenServer: OAuthServer =
        GenericOAuthServer(
          transport = transport,
          tokenEndpoint = checkNotNull(metadata.tokenEndpoint),
          clientId = authData.clientId,
          clientSecret = clientSecret,
        )

      // An expired token forces a refresh with the stored refresh token.
      val tokenResponse =
        TokenResponse().apply {
          this.refreshToken = refreshToken
          expiresInSeconds = 0L
        }

      val loginState = McpLoginState(transport, tokenServer, authMetadata, tokenResponse)

      // Only states reporting logged in are handed to the manager; others are dropped without a
      // log line.
      if (loginState.isLoggedIn()) {
        logger.info("Successfully restored login state for MCP server: $serverName")
        CredentialedMcpServersManager.getInstance().addOrUpdateServer(serverName, loginState)
      }
    }
  }

  override suspend fun authenticate(serverName: String, authorizationEndpoint: String) {
    val (authData, clientSecret) =
      getOrCreateAuthData(serverName, authorizationEndpoint)

    val metadata = checkNotNull(authData.authServerMetadata)
    val authMetadata =
      AuthMetadata(
        issuerUrl = metadata.issuer,
        clientId = authData.clientId,
        clientSecret = clientSecret,
        authServerAuthorizationEndpoint = checkNotNull(metadata.authorizationEndpoint),
        authServerTokenEndpoint = checkNotNull(metadata.tokenEndpoint),
        scopes = authData.scope.split(" ").toSet(),
      )

    logger.info("Starting MCP authentication for server: $serverName")
    val transport = NetHttpTransport()
    val tokenServer: OAuthServer =
      GenericOAuthServer(
        transport = transport,
        tokenEndpoint = checkNotNull(metadata.tokenEndpoint),
        clientId = authData.clientId,
        clientSecret = clientSecret,
      )

    val loginState =
      McpLoginState.loginAndCreate(authMetadata, transport, tokenServer)

    // On failure nothing is saved here, though client data created by getOrCreateAuthData stays
    // stored.
    if (loginState == null || !loginState.isLoggedIn()) {
      logger.info("MCP authentication failed for server: $serverName")
    } else {
      logger.info("Successfully authenticated with MCP server: $serverName")
      // The refresh token is saved only when the credential carries one; otherwise any earlier
      // stored token is left as is, and restoreLoginStates depends on it at the next start.
      loginState.getCredential()?.refreshToken?.let {
        secretStore.save(getRefreshTokenKey(serverName), it)
      }
      CredentialedMcpServersManager.getInstance().addOrUpdateServer(serverName, loginState)
    }
  }

  /**
   * May register a new client as a side effect when no complete client data is stored.
   */
  override suspend fun getClientId(serverName: String, authorizationUri: String): String {
    val (authData, _) = getOrCreateAuthData(serverName, authorizationUri)
    return authData.clientId
  }

  private suspend fun getOrCreateAuthData(
    serverName: String,
    authorizationUri: String,
  ): Pair<McpServerAuthData, String> {
    val existingAuthData = settings.getServerAuthData(serverName)
    val clientSecret = secretStore.retrieve(getClientSecretKey(serverName))

    // Reuse needs both the settings entry and the secret; if either is missing, a fresh
    // registration overwrites both.
    if (existingAuthData != null && clientSecret != null) {
      return existingAuthData to clientSecret
    }

    // Fetch the server metadata and register a new client dynamically.
    val client = McpHttpClient.getInstance().client
    // Ktor deserializes the response body into AuthorizationServerMetadata.
    val serverMetadata: AuthorizationServerMetadata = client.get(authorizationUri).body()

    // Throws when the server metadata has no registration endpoint.
    val dcrEndpoint = checkNotNull(serverMetadata.registrationEndpoint)
    val dcrResponse = DcrService.getInstance().registerClient(dcrEndpoint)

    val newAuthData =
      McpServerAuthData(
        clientName = dcrResponse.clientName,
        clientId = dcrResponse.clientId,
        scope = dcrResponse.scope,
        authServerMetadata = serverMetadata,
      )

    settings.setServerAuthData(serverName, newAuthData)
    secretStore.save(getClientSecretKey(serverName), dcrResponse.clientSecret)

    return newAuthData to dcrResponse.clientSecret
  }

  /**
   * For a server named "docs", the key is "docs_client_secret"; the refresh token key follows the
   * same pattern.
   */
  private fun getClientSecretKey(serverName: String) = "${serverName}_client_secret"

  private fun getRefreshTokenKey(serverName: String) = "${serverName}_refresh_token"
}
