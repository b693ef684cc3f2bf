// Stand-in for the host's credential store types: the name a secret is kept under, credentials, and the keychain's refusals.
package com.intellij.credentialStore

class CredentialAttributes(val serviceName: String)

class Credentials(userName: String?, private val password: String?) {
  fun getPasswordAsString(): String? = password
}

/** What the keychain answers when access to it is denied, or when it cannot be unlocked. */
val ACCESS_TO_KEY_CHAIN_DENIED = Credentials(null, null)
val CANNOT_UNLOCK_KEYCHAIN = Credentials(null, null)

/** The name [subsystem] keeps its secret [key] under. */
fun generateServiceName(subsystem: String, key: String) = "$subsystem — $key"
