package com.android.studio.ml.deprecation

import com.android.studio.ml.deprecation.DeprecationPolicy.DeprecationStatus
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The service's policy for this build: supported until the service says otherwise. */
@Service
class GeminiApiStatusProvider {
  var currentDeprecationPolicy = DeprecationPolicy(DeprecationStatus.SUPPORTED)

  companion object {
    fun getInstance(): GeminiApiStatusProvider = service()
  }
}
