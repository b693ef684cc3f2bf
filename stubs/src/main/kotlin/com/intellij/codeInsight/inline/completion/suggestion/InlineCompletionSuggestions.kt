// Stand-in for the host's inline completion suggestions: variants of elements, each with data of its own.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.Flow

interface InlineCompletionSuggestion {
  suspend fun getVariants(): List<InlineCompletionVariant>

  object Empty : InlineCompletionSuggestion {
    override suspend fun getVariants() = emptyList<InlineCompletionVariant>()
  }
}

class InlineCompletionVariant(val elements: Flow<InlineCompletionElement>, val data: UserDataHolderBase) {
  companion object {
    fun build(data: UserDataHolderBase = UserDataHolderBase(), elements: Flow<InlineCompletionElement>) = InlineCompletionVariant(elements, data)
  }
}

/** How a provider's shown variants follow the user's edits. */
interface InlineCompletionSuggestionUpdateManager
