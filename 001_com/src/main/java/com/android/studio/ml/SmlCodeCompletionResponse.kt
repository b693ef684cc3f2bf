package com.android.studio.ml

/** The completions a model offers, each with its [Suggestion.index] among them. */
data class SmlCodeCompletionResponse(val suggestions: List<Suggestion>) {
  data class Suggestion(val completion: String, val index: Int)

  companion object {
    val EMPTY = SmlCodeCompletionResponse(emptyList())
  }
}
