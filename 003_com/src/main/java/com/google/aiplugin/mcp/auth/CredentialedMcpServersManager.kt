package com.google.aiplugin.mcp.auth

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/** The MCP servers the user is signed in to, by server name, with their login states. */
@Service(Service.Level.APP)
class CredentialedMcpServersManager {
  private val loginStates = ConcurrentHashMap<String, McpLoginState>()

  /** The signed-in servers' login states, by server name. */
  val servers: Map<String, McpLoginState> get() = loginStates

  /** Keeps [loginState] as the login of [serverName], replacing an earlier one. */
  fun addOrUpdateServer(serverName: String, loginState: McpLoginState) {
    loginStates[serverName] = loginState
  }

  /** Drops the login of [serverName]. */
  fun removeServer(serverName: String) {
    loginStates.remove(serverName)
  }

  companion object {
    fun getInstance(): CredentialedMcpServersManager = service()
  }
}
