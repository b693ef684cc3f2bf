package com.google.aiplugin.mcp.auth

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl
import com.google.api.client.auth.oauth2.Credential
import com.google.auth.oauth2.DefaultPKCEProvider
import com.intellij.ide.BrowserUtil
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** How long the browser login may take before it counts as abandoned. */
private const val LOGIN_TIMEOUT_MINUTES = 5L

// Facilitates interaction between Mcp Servers that need an OAuth2 login experience and the UI.
class McpUiFacade(private val clientId: String, private val authorizationEndpoint: String) {

  /**
   * Blocks until the callback route completes the future, or the login times out; returns true
   * only when a non-null credential was produced.
   */
  fun interactWithBrowser(
    scopes: Collection<String>,
    authorizationCodeCallback: (AuthorizationCodeHolder) -> Credential?,
  ): Boolean {
    // One provider instance supplies both the challenge in the login URL and the verifier sent
    // with the code.
    val pkceProvider = DefaultPKCEProvider()
    val credentialFuture = CompletableFuture<Credential>()
    val port = findFreePort()
    val redirectUri = "http://localhost:${port}/mcp/oauth/callback"

    LOG.info("Starting Mcp Redirect Ktor server on port $port")
    // Started before the browser opens so the redirect has a listener.
    val server =
      embeddedServer(CIO, port = port) {
          routing {
            get("/mcp/oauth/callback") {
              LOG.info("Callback received")
              val code = call.request.queryParameters["code"]
              if (code != null) {
                // Code verifier must match the one in the login url
                val code_verifier = pkceProvider.getCodeVerifier()
                val holder = AuthorizationCodeHolder(code, redirectUri, code_verifier)
                val cred =
                  try {
                    authorizationCodeCallback(holder)
                  } catch (e: Exception) {
                    credentialFuture.completeExceptionally(e)
                    throw e
                  }
                call.respondRedirect(
                  "https://developer.android.com/studio/login.html?success=true",
                  false,
                )
                // Completed after responding, so the browser receives its page before the finally
                // block stops the server.
                credentialFuture.complete(cred)
              } else {
                LOG.warn("Callback received without code parameter")
                call.respondRedirect(
                  "https://developer.android.com/studio/login.html?success=false",
                  false,
                )
                credentialFuture.complete(null)
              }
            }
          }
        }
        .start(wait = false)

    val authUrl =
      AuthorizationCodeRequestUrl(authorizationEndpoint, clientId)
        .setRedirectUri(redirectUri)
        .setScopes(scopes)
        .set("code_challenge", pkceProvider.getCodeChallenge())
        .set("code_challenge_method", pkceProvider.getCodeChallengeMethod())
        .build()

    LOG.info("Opening browser to: $authUrl")
    BrowserUtil.browse(authUrl)
    try {
      // A login left unfinished, such as a closed browser tab, ends after LOGIN_TIMEOUT_MINUTES as a failure.
      return credentialFuture.get(LOGIN_TIMEOUT_MINUTES, TimeUnit.MINUTES) != null
    } catch (e: Exception) {
      LOG.warn("Error during authentication flow", e)
      return false
    } finally {
      LOG.info("Stopping MCP Redirect Ktor server")
      server.stop(1000, 5000)
    }
  }

  private fun findFreePort(): Int {
    // Port 0 asks the OS for a free port; the socket closes so the server can bind it.
    return ServerSocket(0).use { it.localPort }
  }
}
