package com.google.tools.intellij.aiplugin.onboarding

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.intellij.openapi.components.Service

/** Tells apart the service's answers about the user's standing. */
@Service
class HealthChecker {
  /** Whether [error] is the service refusing a user without a licence for the tier (403, naming the licence). */
  fun isLicenseEnforcementError(error: Exception): Boolean =
    error is GoogleJsonResponseException && error.statusCode == 403 && error.details?.message.orEmpty().contains("licen", ignoreCase = true)
}
