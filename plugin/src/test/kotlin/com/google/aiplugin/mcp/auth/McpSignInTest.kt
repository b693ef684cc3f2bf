/*
 * Tests the OAuth login state and its stores against an authorization server that the test runs on
 * a Ktor CIO engine. /authorize logs the scope and redirects unknown clients with an error. For
 * the known client it stores the PKCE challenge under a new code and redirects with that code.
 * /token checks the client id and secret, then the code verifier against the stored challenge or
 * the fixed refresh token. The browser opener follows the server's redirect and the callback's
 * redirect, and keeps the final address in landing for the assertions. logIn builds metadata for a
 * client and calls loginAndCreate.
 */
package com.google.aiplugin.mcp.auth

import com.google.api.client.http.javanet.NetHttpTransport
import com.intellij.ide.BrowserUtil
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class McpSignInTest {
  /**
   * URL-safe base64 without padding, the form used by PKCE S256 challenges and token segments.
   */
  private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  /**
   * An unsigned three-part token whose payload carries the email claim that state.email reads.
   */
  private val idToken = listOf("""{"alg":"none"}""", """{"email":"dev@example.com"}""", "sig").joinToString(".") { b64(it.toByteArray()) }

  /** An authorization server on this machine: PKCE codes for the client [CLIENT], tokens for its secret. */
  private val challenges = ConcurrentHashMap<String, String>()
  /**
   * Logs each endpoint hit, in order, for the last assertion of the first test.
   */
  private val requested = mutableListOf<String>()
  /**
   * Counts the tokens issued so far, so access tokens are numbered access-1, access-2 and so on.
   */
  private var issued = 0
  private val server = embeddedServer(CIO, port = 0) {
    routing {
      get("/authorize") {
        val q = call.request.queryParameters
        requested += "authorize ${q["scope"]}"
        if (q["client_id"] != CLIENT) return@get call.respondRedirect("${q["redirect_uri"]}?error=access_denied")
        // The code is named by the map size before insertion, so the first is code-0; size - 1
        // below names the same key.
        challenges["code-${challenges.size}"] = q["code_challenge"]!!
        call.respondRedirect("${q["redirect_uri"]}?code=code-${challenges.size - 1}")
      }
      post("/token") {
        val form = call.receiveParameters()
        requested += "token ${form["grant_type"]}"
        // The authorization_code grant removes the code, so each code works only once, and
        // compares the challenge with the verifier's SHA-256 digest. Any other grant type needs
        // refresh-1.
        val granted = form["client_id"] == CLIENT && form["client_secret"] == SECRET && when (form["grant_type"]) {
          "authorization_code" -> challenges.remove(form["code"]) == b64(MessageDigest.getInstance("SHA-256").digest(form["code_verifier"]!!.toByteArray()))
          else -> form["refresh_token"] == "refresh-1"
        }
        // A failed check answers invalid_grant with status 400.
        if (!granted) return@post call.respondText("""{"error":"invalid_grant"}""", ContentType.Application.Json, HttpStatusCode.BadRequest)
        // Each success issues the next numbered access token, with the same refresh token and a
        // 3600-second expiry.
        call.respondText("""{"access_token":"access-${++issued}","token_type":"Bearer","expires_in":3600,"refresh_token":"refresh-1","id_token":"$idToken"}""", ContentType.Application.Json)
      }
    }
  }.start()
  /**
   * resolvedConnectors gives the port the system actually chose for port 0.
   */
  private val base = "http://localhost:${runBlocking { server.engine.resolvedConnectors().first().port }}"
  private var landing: String? = null

  init {
    // The browser follows the authorization server's redirect to the sign-in's callback, and stops at the page that one sends it to.
    val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    fun next(url: String) = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get()
    // Keeps the address that the callback sends the browser to.
    BrowserUtil.opener = { landing = next(next(it)) }
  }

  @AfterEach
  fun stop() = server.stop(0, 0)

  private fun logIn(clientId: String): McpLoginState? {
    // The server logs the scopes as "read write", so they are sent joined by a space.
    val metadata = AuthMetadata(base, clientId, SECRET, "$base/authorize", "$base/token", setOf("read", "write"))
    val transport = NetHttpTransport()
    // Returns null when sign-in fails, as the second test shows.
    return McpLoginState.loginAndCreate(metadata, transport, GenericOAuthServer(transport, metadata.tokenEndpoint, clientId, SECRET))
  }

  @Test
  fun `signing in trades the browser's code for tokens, keeps the refresh token and refreshes the access token near its expiry`() {
    val state = logIn(CLIENT)!!
    assertTrue(state.isLoggedIn())
    // The browser lands on a page whose address ends with success=true.
    assertEquals(listOf("dev@example.com", "access-1", true), listOf(state.email, state.fetchAccessToken(), landing!!.endsWith("success=true")))
    McpSecretStore().save("docs_refresh_token", state.getCredential()!!.refreshToken)
    assertEquals("refresh-1", McpSecretStore().retrieve("docs_refresh_token"))
    // With only 30 seconds left, the token counts as near expiry, so fetching refreshes it to
    // access-2 instead of returning access-1.
    state.getCredential()!!.expiresInSeconds = 30
    assertEquals("access-2", state.fetchAccessToken())
    // One authorize, one code exchange and one refresh, in that order.
    assertEquals(listOf("authorize read write", "token authorization_code", "token refresh_token"), requested)
  }

  @Test
  fun `a refused authorization signs nobody in, and a server's registration and secrets are kept per server name`() {
    assertNull(logIn("unknown-client"))
    assertEquals(listOf("authorize read write"), requested)
    // A refused authorization makes no token request and lands on success=false.
    assertTrue(landing!!.endsWith("success=false"))

    val settings = McpApplicationSettings()
    val data = McpServerAuthData("Assistant", CLIENT, "read write", AuthorizationServerMetadata(base, "$base/authorize", "$base/token", scopesSupported = listOf("read")))
    settings.setServerAuthData("docs", data)
    settings.setServerAuthData("bare", McpServerAuthData(clientId = "c2"))
    // Loading a copy's state restores both servers, and an unknown name gives null.
    val restored = McpApplicationSettings().apply { loadState(settings.state) }
    assertEquals(listOf(data, McpServerAuthData(clientId = "c2"), null), listOf("docs", "bare", "other").map { restored.getServerAuthData(it) })

    val secrets = McpSecretStore()
    secrets.save("docs_client_secret", SECRET)
    // Clearing removes the saved secret, so retrieve then gives null.
    secrets.clear("docs_client_secret")
    assertNull(secrets.retrieve("docs_client_secret"))
  }

  private companion object {
    /**
     * The only client id that /authorize and /token accept.
     */
    const val CLIENT = "client-1"
    const val SECRET = "client-secret-1"
  }
}
