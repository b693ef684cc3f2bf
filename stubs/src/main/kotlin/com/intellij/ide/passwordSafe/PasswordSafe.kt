// Stand-in for the host's password safe: secrets kept by service name in the config folder (`<config>/password-safe.properties`),
// as the IDE keeps its own safe there, across starts.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class PasswordSafe {
  private val file get() = Path.of(PathManager.getConfigPath(), "password-safe.properties")

  private fun read() = Properties().apply { if (Files.isRegularFile(file)) Files.newBufferedReader(file).use(::load) }

  @Synchronized fun get(attributes: CredentialAttributes): Credentials? = read().getProperty(attributes.serviceName)?.let { Credentials(null, it) }

  /** Null removes the secret. */
  @Synchronized fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    val secrets = read()
    val password = credentials?.getPasswordAsString()
    if (password == null) secrets.remove(attributes.serviceName) else secrets.setProperty(attributes.serviceName, password)
    Files.createDirectories(file.parent)
    Files.newBufferedWriter(file).use { secrets.store(it, null) }
  }

  companion object {
    val instance = PasswordSafe()
  }
}
