// Stand-in for the host's password safe: secrets kept in memory, by service name, until the IDE exits.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe {
  private val secrets = ConcurrentHashMap<String, Credentials>()

  fun get(attributes: CredentialAttributes): Credentials? = secrets[attributes.serviceName]

  /** Null removes the secret. */
  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    if (credentials == null) secrets.remove(attributes.serviceName) else secrets[attributes.serviceName] = credentials
  }

  companion object {
    val instance = PasswordSafe()
  }
}
