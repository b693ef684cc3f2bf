// Stand-in for the cloud tools' account types: the signed-in user and its credential.
package com.google.cloud.tools.intellij.login

import com.google.cloud.tools.intellij.login.sdk.ExtendedCredential

class CredentialedUser(val email: String, val active: Boolean, val credential: ExtendedCredential)
