package com.android.studio.ml

/** Events of code search over the project index. */
sealed class RagEvent {
  /** What the search tool met, e.g. an inactive indexer. */
  data class RagToolMetrics(val status: String) : RagEvent()
}
