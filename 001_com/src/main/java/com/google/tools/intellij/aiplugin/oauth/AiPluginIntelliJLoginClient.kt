/*
 * Supplies the login client's platform hooks: opening URLs in the IDE's browser, the credential
 * storage directory, the pages shown after login, and the OAuth client values.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.google.cloud.developerexperience.cloudcode.intellij.auth.IntellijLoginClient
import com.google.cloud.developerexperience.cloudcode.intellij.auth.LandingPages
import com.google.cloud.tools.intellij.util.CommonDirectoryProvider
import com.google.cloud.tools.intellij.util.currentPlatform
import com.intellij.ide.BrowserUtil
import java.nio.file.Path
import java.nio.file.Paths

class AiPluginIntelliJLoginClient : IntellijLoginClient {
  override fun browse(url: String) {
    BrowserUtil.browse(url)
  }

  override fun getCredentialStoragePath(): Path {
    // Resolves the platform-specific dependencies directory from the system properties and
    // environment on every call, then appends an "intellij" subdirectory.
    return Paths.get(CommonDirectoryProvider.getPlatformSpecificDepsDir(currentPlatform(), System.getProperties(), System.getenv()).toString(), "intellij")
  }

  override fun getLandingPages(): LandingPages {
    return LandingPages(
      "https://developers.google.com/gemini-code-assist/auth/auth_success_gemini",
      "https://developers.google.com/gemini-code-assist/auth/auth_failure_gemini"
    )
  }

  override fun getOAuthClientId(): String = "YOUR_OAUTH_CLIENT_ID"

  override fun getOAuthClientNotSoSecret(): String = "YOUR_OAUTH_CLIENT_SECRET"
}
