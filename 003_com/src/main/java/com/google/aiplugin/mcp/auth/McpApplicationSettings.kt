/*
 * Stores per-server MCP authentication data as application-level state saved to mcp_auth.xml.
 * setServerAuthData copies a McpServerAuthData field by field into mutable internal beans keyed by
 * server name. getServerAuthData rebuilds the network form, converting metadata with
 * toNetworkModel. The platform saves the object through getState and restores it in loadState.
 */
package com.google.aiplugin.mcp.auth

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

@State(name = "McpApplicationSettings", storages = [Storage("mcp_auth.xml")])
@Service(Service.Level.APP)
class McpApplicationSettings :
  PersistentStateComponent<McpApplicationSettings> {
  /**
   * Keyed by server name; setting the same name again replaces the earlier entry.
   */
  var serverAuthData: MutableMap<String, McpServerAuthDataInternal> =
    mutableMapOf()

  override fun getState(): McpApplicationSettings {
    return this
  }

  override fun loadState(state: McpApplicationSettings) {
    // Copies the loaded fields into this instance, so callers holding this service see the
    // restored data.
    XmlSerializerUtil.copyBean(state, this)
  }

  fun getServerAuthData(serverName: String): McpServerAuthData? {
    // Yields null when no entry exists for the name.
    return serverAuthData[serverName]?.run {
      McpServerAuthData(
        clientName, clientId, scope, authServerMetadata?.toNetworkModel())
    }
  }

  fun setServerAuthData(serverName: String, networkData: McpServerAuthData) {
    val internalData =
      McpServerAuthDataInternal().apply {
        clientName = networkData.clientName
        clientId = networkData.clientId
        scope = networkData.scope
        // Null metadata stays null instead of becoming an empty bean.
        authServerMetadata = networkData.authServerMetadata?.run {
          AuthorizationServerMetadataInternal().apply {
            issuer = this@run.issuer
            authorizationEndpoint = this@run.authorizationEndpoint
            tokenEndpoint = this@run.tokenEndpoint
            grantTypesSupported = this@run.grantTypesSupported
            responseTypesSupported = this@run.responseTypesSupported
            registrationEndpoint = this@run.registrationEndpoint
            codeChallengeMethodsSupported =
              this@run.codeChallengeMethodsSupported
            scopesSupported = this@run.scopesSupported
            requireStateParameter = this@run.requireStateParameter
          }
        }
      }
    serverAuthData[serverName] = internalData
  }
}
