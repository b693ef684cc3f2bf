package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.metrics.AnalyticsOptInProvider
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Whether the user agreed to usage tracking (through a registered opt-in). */
@Service
class UsageTrackingManagementService {
  fun isUsageTrackingAvailable(): Boolean = AnalyticsOptInProvider.EP_NAME.extensionList.any { it.analyticsOptedIn }

  companion object {
    fun getInstance(): UsageTrackingManagementService = service()
  }
}
