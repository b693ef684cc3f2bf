package com.android.studio.ml.deprecation

/** Whether this build may still use the assistant's service. */
data class DeprecationPolicy(val status: DeprecationStatus) {
  enum class DeprecationStatus { SUPPORTED, DEPRECATED, UNSUPPORTED }
}
