package com.google.aiplugin.mcp.auth

import com.google.aiplugin.mcp.config.McpHttpClient
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A client registration request (OAuth 2 dynamic client registration, RFC 7591). */
@Serializable
data class DcrRequest(
  @SerialName("client_name") val clientName: String,
  @SerialName("redirect_uris") val redirectUris: List<String>,
  @SerialName("grant_types") val grantTypes: List<String> = listOf("authorization_code", "refresh_token"),
  @SerialName("response_types") val responseTypes: List<String> = listOf("code"),
  @SerialName("token_endpoint_auth_method") val tokenEndpointAuthMethod: String = "client_secret_post",
)

/** The authorization server's answer to a [DcrRequest]: the client it registered. */
@Serializable
data class DcrResponse(
  @SerialName("client_id") val clientId: String,
  @SerialName("client_secret") val clientSecret: String,
  @SerialName("client_name") val clientName: String = "",
  @SerialName("scope") val scope: String = "",
)

/** Registers this IDE as an OAuth client of an MCP server's authorization server. */
@Service(Service.Level.APP)
class DcrService {
  /**
   * Registers a client at [registrationEndpoint], redirecting to the sign-in's loopback callback (on
   * whatever port it listens, as loopback redirects allow); fails when the server refuses.
   */
  suspend fun registerClient(registrationEndpoint: String): DcrResponse {
    val response = McpHttpClient.getInstance().client.post(registrationEndpoint) {
      contentType(ContentType.Application.Json)
      setBody(DcrRequest(ApplicationInfo.getInstance().versionName, listOf("http://localhost/mcp/oauth/callback")))
    }
    check(response.status.isSuccess()) { "Client registration refused (${response.status}): ${response.bodyAsText()}" }
    return response.body()
  }

  companion object {
    fun getInstance(): DcrService = service()
  }
}
