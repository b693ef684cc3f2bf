package com.android.studio.ml.deprecation

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether this build may still use the assistant's service; supported while no status says otherwise. */
@Service(Service.Level.APP)
class GeminiApiStatusProvider {
  val deprecationPolicyFlow: StateFlow<DeprecationPolicy> = MutableStateFlow(DeprecationPolicy(DeprecationPolicy.DeprecationStatus.SUPPORTED))

  val currentDeprecationPolicy: DeprecationPolicy get() = deprecationPolicyFlow.value

  companion object {
    fun getInstance(): GeminiApiStatusProvider = service()
  }
}
