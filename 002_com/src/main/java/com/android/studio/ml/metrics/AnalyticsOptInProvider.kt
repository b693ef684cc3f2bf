package com.android.studio.ml.metrics

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Provides information about whether analytics are opted in or not.
 */
interface AnalyticsOptInProvider {
  /**
   * At most one provider may be registered, or isAnalyticsOptedIn throws.
   */
  val analyticsOptedIn: Boolean

  companion object {
    /** Extension point name for analytics opt in providers. */
    val EP_NAME = ExtensionPointName.create<AnalyticsOptInProvider>("com.android.sml.analyticsOptInProvider")
  }
}
