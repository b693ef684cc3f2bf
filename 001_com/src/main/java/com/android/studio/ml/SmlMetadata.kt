package com.android.studio.ml

/** What a backend tells about one answer: its trace id and the server experiments it ran under. */
data class SmlMetadata(val traceId: Long = 0, val experimentIds: List<Long> = emptyList()) {
  companion object {
    /** For answers no backend traced, such as local ones. */
    val NONE = SmlMetadata()
  }
}
