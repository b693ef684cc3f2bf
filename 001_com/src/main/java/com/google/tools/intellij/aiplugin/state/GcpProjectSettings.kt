package com.google.tools.intellij.aiplugin.state

/** The Cloud project a user chose: its id and name. */
data class GcpProjectSettings(var gcpProjectId: String = "", var projectName: String = "")

enum class DismissalType { NOT_DISMISSED, DISMISSED }

/** Whether, and how, a user dismissed the privacy banner. */
data class PrivacyBannerDismissalInfo(var dismissalType: DismissalType = DismissalType.NOT_DISMISSED)
