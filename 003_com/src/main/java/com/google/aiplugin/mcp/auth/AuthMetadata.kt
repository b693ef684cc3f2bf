package com.google.aiplugin.mcp.auth

/** What logging in to an MCP server's authorization server needs: its endpoints, the registered client and the scopes asked for. */
data class AuthMetadata(
  val issuerUrl: String,
  val clientId: String,
  val clientSecret: String,
  val authServerAuthorizationEndpoint: String,
  val authServerTokenEndpoint: String,
  val scopes: Set<String>,
) {
  val authorizationEndpoint: String get() = authServerAuthorizationEndpoint
  val tokenEndpoint: String get() = authServerTokenEndpoint
}
