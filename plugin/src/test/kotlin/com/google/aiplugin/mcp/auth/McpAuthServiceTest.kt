package com.google.aiplugin.mcp.auth

import com.android.sml.host.mcp.McpServerStandIn
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.mcp.config.McpHttpClient
import com.intellij.ide.BrowserUtil
import com.intellij.mock.MockApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class McpAuthServiceTest {
  private val server = McpServerStandIn(0)
  private val disposable = Disposer.newDisposable()
  private val settings = McpApplicationSettings()
  private val secrets = McpSecretStore()
  /**
   * A var because each start replaces it with a new manager.
   */
  private var servers = CredentialedMcpServersManager()

  /** Starts the application anew (keeping the stored settings and secrets) and creates the sign-in service in it. */
  private fun start(): McpAuthService {
    val app = MockApplication(disposable)
    // The application is tied to disposable, so disposing it in stop removes what start installed.
    ApplicationManager.setApplication(app, disposable)
    servers = CredentialedMcpServersManager()
    app.registerService(McpApplicationSettings::class.java, settings)
    app.registerService(McpSecretStore::class.java, secrets)
    app.registerService(CredentialedMcpServersManager::class.java, servers)
    app.registerService(McpHttpClient::class.java, McpHttpClient())
    app.registerService(DcrService::class.java, DcrService())
    // The proxy answers true for a method named isMcpAuthEnabled and false for any other.
    app.registerService(StudioBotFlags::class.java,
      Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StudioBotFlags::class.java)) { _, m, _ -> m.name == "isMcpAuthEnabled" } as StudioBotFlags)
    return McpAuthServiceImpl()
  }

  init {
    // The browser follows the authorization server's redirect to the sign-in's callback, which answers it.
    val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
    // Sends one GET without following redirects and returns its Location header; get throws if the
    // header is missing.
    fun next(url: String) = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get()
    // Makes two hops: first to the authorization server, whose redirect leads to the callback.
    BrowserUtil.opener = { next(next(it)) }
  }

  @AfterEach
  fun stop() {
    Disposer.dispose(disposable)
    server.close()
  }

  @Test
  fun `signing in registers a client, keeps its secret and the refresh token, and a restart restores the login`() {
    val service = start()
    // Signs in under the server name "docs", which keys the stored settings and secrets.
    runBlocking { service.authenticate("docs", server.metadataUrl) }
    val data = settings.getServerAuthData("docs")!!
    assertEquals(listOf(McpServerStandIn.SCOPE, "http://localhost:${server.port}/token"), listOf(data.scope, data.authServerMetadata!!.tokenEndpoint))
    assertEquals(data.clientId, runBlocking { service.getClientId("docs", server.metadataUrl) })
    val signedIn = servers.servers.getValue("docs").fetchAccessToken()
    // The refresh token is saved under the server name plus "_refresh_token".
    assertNotNull(secrets.retrieve("docs_refresh_token"))

    // Restarts the application; the new servers manager has to rebuild "docs" from the stored
    // data.
    start()
    val restored = servers.servers.getValue("docs")
    val refreshed = restored.fetchAccessToken()
    assertNotNull(refreshed)
    // The restored login gets a new access token while the stored auth data stays the same.
    assertEquals(listOf(false, data), listOf(refreshed == signedIn, settings.getServerAuthData("docs")))
  }

  @Test
  fun `an address that answers no metadata signs nobody in and stores nothing`() {
    val service = start()
    // The failing metadata lookup makes authenticate throw, and nothing is stored for "bare".
    assertThrows(Exception::class.java) { runBlocking { service.authenticate("bare", "http://localhost:${server.port}/missing") } }
    assertEquals(listOf(null, null, null), listOf(settings.getServerAuthData("bare"), secrets.retrieve("bare_client_secret"), servers.servers["bare"]))
  }
}
