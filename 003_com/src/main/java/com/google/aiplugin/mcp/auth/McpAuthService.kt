/*
 * Declares suspendable authentication and client-ID lookup per MCP server; getInstance returns the
 * application-registered implementation through service().
 */
package com.google.aiplugin.mcp.auth

import com.intellij.openapi.components.service

/** Handles MCP server authentication. */
interface McpAuthService {
  suspend fun authenticate(serverName: String, authorizationEndpoint: String)

  suspend fun getClientId(serverName: String, authorizationUri: String): String?

  companion object {
    @JvmStatic
    fun getInstance(): McpAuthService = service()
  }
}
