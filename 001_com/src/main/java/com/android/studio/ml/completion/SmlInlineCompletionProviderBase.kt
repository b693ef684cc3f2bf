package com.android.studio.ml.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import kotlin.time.Duration
import kotlinx.coroutines.delay

val SML_INLINE_COMPLETION_PROVIDER_ID = InlineCompletionProviderID("com.android.studio.ml.completion.SmlInlineCompletionProvider")

/**
 * Waits [getDebounceDelay] before computing the suggestion. A newer request cancels this one while it
 * waits, so fast typing asks the model only once it pauses.
 */
abstract class SmlInlineCompletionProviderBase : InlineCompletionProvider {
  abstract suspend fun getDebounceDelay(request: InlineCompletionRequest): Duration

  /** Null means no suggestion. */
  abstract suspend fun getSuggestionDebounced(request: InlineCompletionRequest): InlineCompletionSuggestion?

  override suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion {
    delay(getDebounceDelay(request))
    return getSuggestionDebounced(request) ?: InlineCompletionSuggestion.Empty
  }
}
