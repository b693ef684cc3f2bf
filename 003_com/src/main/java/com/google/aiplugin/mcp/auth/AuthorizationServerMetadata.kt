/*
 * Holds an authorization server's metadata in two forms. One is serializable: its snake_case JSON
 * keys map onto the fields, and its defaults let missing keys decode. The other is a mutable form
 * with a no-argument constructor that the settings file can keep, and toNetworkModel turns it back
 * into the first. McpServerAuthDataInternal keeps a registered client's name, id and scope
 * together with that stored metadata.
 */
package com.google.aiplugin.mcp.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An authorization server's metadata document, as the MCP server publishes it. */
@Serializable
data class AuthorizationServerMetadata(
  @SerialName("issuer") val issuer: String = "",
  @SerialName("authorization_endpoint") val authorizationEndpoint: String? = null,
  @SerialName("token_endpoint") val tokenEndpoint: String? = null,
  @SerialName("grant_types_supported") val grantTypesSupported: List<String>? = null,
  @SerialName("response_types_supported") val responseTypesSupported: List<String>? = null,
  @SerialName("registration_endpoint") val registrationEndpoint: String? = null,
  @SerialName("code_challenge_methods_supported") val codeChallengeMethodsSupported: List<String>? = null,
  @SerialName("scopes_supported") val scopesSupported: List<String>? = null,
  @SerialName("require_state_parameter") val requireStateParameter: Boolean? = null,
)

/** [AuthorizationServerMetadata] as the settings file keeps it. */
class AuthorizationServerMetadataInternal {
  /**
   * Defaults to empty, as in the serializable form, so a stored entry with no issuer still builds.
   */
  var issuer: String = ""
  /**
   * Null means the server gave no value; it is kept null so toNetworkModel passes on that it was
   * missing.
   */
  var authorizationEndpoint: String? = null
  var tokenEndpoint: String? = null
  var grantTypesSupported: List<String>? = null
  var responseTypesSupported: List<String>? = null
  var registrationEndpoint: String? = null
  var codeChallengeMethodsSupported: List<String>? = null
  var scopesSupported: List<String>? = null
  var requireStateParameter: Boolean? = null

  /**
   * The fields are passed by position, in constructor order, so a field added to either class
   * needs the same place here.
   */
  fun toNetworkModel() = AuthorizationServerMetadata(
    issuer, authorizationEndpoint, tokenEndpoint, grantTypesSupported, responseTypesSupported, registrationEndpoint,
    codeChallengeMethodsSupported, scopesSupported, requireStateParameter,
  )
}

/** [McpServerAuthData] as the settings file keeps it. */
class McpServerAuthDataInternal {
  var clientName: String = ""
  var clientId: String = ""
  var scope: String = ""
  /**
   * Null when no server metadata has been stored.
   */
  var authServerMetadata: AuthorizationServerMetadataInternal? = null
}
