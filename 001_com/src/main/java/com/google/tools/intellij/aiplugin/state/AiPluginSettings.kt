/*
 * Plugin settings as a mutable data class with defaults for every property, so a no-argument
 * instance exists; per-account values are maps keyed by email.
 */
package com.google.tools.intellij.aiplugin.state

data class AiPluginSettings(
  @Volatile var gcpProjectByEmail: Map<String, GcpProjectSettings> = emptyMap(),
  @Volatile var lastLicenseNotification: Long? = null,
  @Volatile var shortcutNotificationShown: Boolean? = false,
  @Volatile var privacyBannerDismissedByEmail: Map<String, PrivacyBannerDismissalInfo> =
    emptyMap(),
  @Volatile var lastLoggedInEmail: String? = null,
  @Volatile var blockingCitedContentEnabled: Boolean = false,
  @Volatile var useStreamingChat: Boolean = true,
  @Volatile var gotItToolTipsShown: Boolean = false,
  @Volatile var shouldShowReleaseNotesNotificationMessageInChat: Boolean = false,
)
