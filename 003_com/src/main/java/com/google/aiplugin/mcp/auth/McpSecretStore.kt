/*
 * Application-wide service that saves, reads and deletes string secrets in the IDE password safe.
 * Each key maps to its own entry, named from "McpCredentialStorage" plus the key. retrieve treats
 * the keychain-denied and cannot-unlock markers as missing and warns the user through the "MCP
 * Login" notification group and the log.
 */
package com.google.aiplugin.mcp.auth

import com.intellij.credentialStore.ACCESS_TO_KEY_CHAIN_DENIED
import com.intellij.credentialStore.CANNOT_UNLOCK_KEYCHAIN
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

@Service(Service.Level.APP)
class McpSecretStore {
  private val passwordSafe = PasswordSafe.instance

  fun save(key: String, secret: String) {
    val attributes = createCredentialAttributes(key)
    // The key is also the stored user name, and saving again under the same key overwrites the
    // entry.
    passwordSafe.set(attributes, Credentials(key, secret))
  }

  fun clear(key: String) {
    val attributes = createCredentialAttributes(key)
    // Passing null credentials removes the stored entry.
    passwordSafe.set(attributes, null)
  }

  fun retrieve(key: String): String? {
    val attributes = createCredentialAttributes(key)
    // Gives null when nothing is stored for this key.
    return passwordSafe.get(attributes)?.let { credential ->
      if (credential == ACCESS_TO_KEY_CHAIN_DENIED ||
         credential == CANNOT_UNLOCK_KEYCHAIN) {
        val errorMsg = "Unable to access the system keyring. " +
          "Your login state will not be restored."
        service<NotificationGroupManager>()
          .getNotificationGroup("MCP Login")
          .createNotification(errorMsg, NotificationType.WARNING)
          .notify(null)
        Logger.getInstance(McpSecretStore::class.java).warn(errorMsg)
        return null
      }
      return credential.getPasswordAsString()
    }
  }

  /**
   * A given key always builds the same attributes, so save, retrieve and clear all work on one
   * entry.
   */
  private fun createCredentialAttributes(key: String): CredentialAttributes =
    CredentialAttributes(generateServiceName("McpCredentialStorage", key))
}
