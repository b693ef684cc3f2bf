package com.android.studio.ml.deprecation

import com.android.studio.ml.ExpirationNotifier
import com.android.studio.ml.deprecation.DeprecationPolicy.DeprecationStatus
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Whether the service still serves this build. */
@Service
class GeminiServiceDeprecation {
  /** True for a supported build, and for a deprecated one when [allowDeprecated]; otherwise false, telling the user when [showNotification]. */
  fun checkWithinSlo(allowDeprecated: Boolean, showNotification: Boolean): Boolean {
    val status = GeminiApiStatusProvider.getInstance().currentDeprecationPolicy.status
    val within = status == DeprecationStatus.SUPPORTED || status == DeprecationStatus.DEPRECATED && allowDeprecated
    if (!within && showNotification) service<ExpirationNotifier>().run { if (status == DeprecationStatus.UNSUPPORTED) showBuildUnsupported() else showBuildDeprecated() }
    return within
  }

  companion object {
    fun getInstance(): GeminiServiceDeprecation = service()
  }
}
