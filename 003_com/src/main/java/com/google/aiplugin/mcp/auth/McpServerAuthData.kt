package com.google.aiplugin.mcp.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys and an empty instance can be
 * built.
 */
@Serializable
data class McpServerAuthData(
  // Client name displayed on browser approve window
  @SerialName("client_name") var clientName: String = "",

  // Client id issued by auth server
  @SerialName("client_id") var clientId: String = "",

  // Space delimited list of scopes to pass to auth
  @SerialName("scope") var scope: String = "",

  // Retrieved metadata from mcp server
  @SerialName("auth_server_metadata") var authServerMetadata: AuthorizationServerMetadata? = null,
)
