// Stand-in for an MCP server's OAuth 2 authorization server on this machine: metadata, client registration, authorization and tokens.
package com.android.sml.host.mcp

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import com.intellij.openapi.application.PathManager
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serves on localhost:[port] (0 takes a free port) the authorization server metadata at
 * [METADATA_PATH], dynamic client registration (`/register`, with loopback redirects only), the
 * authorization endpoint (`/authorize`: the user's consent is taken as given, so a registered
 * client with a PKCE S256 challenge is sent back to its redirect with a code) and the token endpoint
 * (`/token`: the code with its verifier, or a refresh token, for the client's id and secret).
 * The registered clients and refresh tokens are kept across starts in the system folder, as an authorization server keeps them.
 * Each request is logged to standard error.
 */
class McpServerStandIn(port: Int) : AutoCloseable {
  private class Client(val secret: String, val scope: String)
  private class Grant(val clientId: String, val redirectUri: String, val challenge: String, val scope: String)

  private val file = File(PathManager.getSystemPath(), "mcp-server-stand-in.properties")
  private val kept = Properties().apply { if (file.isFile) file.reader().use(::load) }
  private fun keptUnder(prefix: String) = kept.stringPropertyNames().filter { it.startsWith(prefix) }.associate { it.removePrefix(prefix) to kept.getProperty(it) }
  private val clients = ConcurrentHashMap(keptUnder("client.").mapValues { (_, v) -> v.split(' ', limit = 2).let { Client(it[0], it[1]) } })
  private val codes = ConcurrentHashMap<String, Grant>()
  private val refreshTokens = ConcurrentHashMap(keptUnder("refresh."))

  private fun keep(key: String, value: String) = synchronized(kept) {
    kept.setProperty(key, value)
    file.parentFile.mkdirs()
    file.writer().use { kept.store(it, null) }
  }

  private val server = embeddedServer(CIO, port = port, host = "localhost") {
    routing {
      get(METADATA_PATH) {
        log(call, "metadata")
        call.json(HttpStatusCode.OK, mapOf(
          "issuer" to base, "authorization_endpoint" to "$base/authorize", "token_endpoint" to "$base/token",
          "registration_endpoint" to "$base/register", "grant_types_supported" to listOf("authorization_code", "refresh_token"),
          "response_types_supported" to listOf("code"), "code_challenge_methods_supported" to listOf("S256"), "scopes_supported" to listOf(SCOPE),
        ))
      }
      post("/register") {
        log(call, "register")
        val request = Json.parseToJsonElement(call.receiveText()).jsonObject
        val redirects = request["redirect_uris"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        if (redirects.isEmpty() || !redirects.all(::isLoopback)) return@post call.error(HttpStatusCode.BadRequest, "invalid_redirect_uri")
        val id = "client-${UUID.randomUUID()}"
        val scope = request["scope"]?.jsonPrimitive?.content ?: SCOPE
        clients[id] = Client(UUID.randomUUID().toString(), scope)
        keep("client.$id", "${clients.getValue(id).secret} $scope")
        call.json(HttpStatusCode.Created, mapOf(
          "client_id" to id, "client_secret" to clients.getValue(id).secret, "client_name" to (request["client_name"]?.jsonPrimitive?.content ?: ""),
          "scope" to scope, "redirect_uris" to redirects,
        ))
      }
      get("/authorize") {
        log(call, "authorize")
        val q = call.request.queryParameters
        val redirect = q["redirect_uri"]?.takeIf(::isLoopback) ?: return@get call.error(HttpStatusCode.BadRequest, "invalid_redirect_uri")
        val back = URLBuilder(redirect).apply { q["state"]?.let { parameters.append("state", it) } }
        val error = when {
          q["response_type"] != "code" -> "unsupported_response_type"
          clients[q["client_id"] ?: ""] == null -> "unauthorized_client"
          q["code_challenge"] == null || q["code_challenge_method"] != "S256" -> "invalid_request"
          else -> null
        }
        if (error != null) return@get call.respondRedirect(back.apply { parameters.append("error", error) }.buildString())
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(q["client_id"]!!, redirect, q["code_challenge"]!!, q["scope"] ?: clients.getValue(q["client_id"]!!).scope)
        call.respondRedirect(back.apply { parameters.append("code", code) }.buildString())
      }
      post("/token") {
        val form = call.receiveParameters()
        log(call, "token ${form["grant_type"]}")
        val clientId = form["client_id"]
        if (clientId == null || clients[clientId]?.secret != form["client_secret"]) return@post call.error(HttpStatusCode.Unauthorized, "invalid_client")
        val scope = when (form["grant_type"]) {
          "authorization_code" -> form["code"]?.let(codes::remove)?.takeIf {
            it.clientId == clientId && it.redirectUri == form["redirect_uri"] && it.challenge == s256(form["code_verifier"].orEmpty())
          }?.scope
          "refresh_token" -> clients[clientId]?.scope?.takeIf { form["refresh_token"]?.let(refreshTokens::get) == clientId }
          else -> return@post call.error(HttpStatusCode.BadRequest, "unsupported_grant_type")
        } ?: return@post call.error(HttpStatusCode.BadRequest, "invalid_grant")
        val refreshToken = form["refresh_token"] ?: UUID.randomUUID().toString().also { refreshTokens[it] = clientId; keep("refresh.$it", clientId) }
        call.json(HttpStatusCode.OK, mapOf(
          "access_token" to UUID.randomUUID().toString(), "token_type" to "Bearer", "expires_in" to 3600, "refresh_token" to refreshToken, "scope" to scope,
        ))
      }
    }
  }.start()

  /** The port the server listens on. */
  val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }

  private val base = "http://localhost:${this.port}"

  /** Where the server's metadata is read, the address that signing in to it starts from. */
  val metadataUrl = "$base$METADATA_PATH"

  override fun close() = server.stop(0, 0)

  private fun log(call: ApplicationCall, what: String) = System.err.println("[MCP server] $what ${call.request.queryParameters["client_id"] ?: ""}")

  private fun isLoopback(uri: String) = runCatching { Url(uri) }.getOrNull()?.let { it.protocol.name == "http" && it.host in setOf("localhost", "127.0.0.1") } == true

  private fun s256(verifier: String) =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

  private suspend fun ApplicationCall.error(status: HttpStatusCode, error: String) = json(status, mapOf("error" to error))

  private suspend fun ApplicationCall.json(status: HttpStatusCode, body: Map<String, Any>) =
    respondText(JsonObject(body.mapValues { toJson(it.value) }).toString(), ContentType.Application.Json, status)

  private fun toJson(v: Any?): kotlinx.serialization.json.JsonElement = when (v) {
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::toJson))
    else -> error("not JSON: $v")
  }

  companion object {
    /** The system property naming the port the launcher starts the server on. */
    const val PORT_PROPERTY = "sml.mcpServer.port"

    /** Where the authorization server's metadata is published. */
    const val METADATA_PATH = "/.well-known/oauth-authorization-server"

    /** The scope a client gets unless it registers for another. */
    const val SCOPE = "mcp:tools"
  }
}
