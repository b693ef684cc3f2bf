/*
 * Lets inline completion consume a suggestion one typed character at a time. Each truncation
 * builds a new element with the first character dropped and copies every other field unchanged.
 */
package com.android.studio.ml.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElementManipulator
import kotlin.text.drop

class SmlInlineCompletionElementManipulator : InlineCompletionElementManipulator {
  override fun isApplicable(element: InlineCompletionElement): Boolean =
    element is SmlInlineCompletionProvider.SmlInlineCompletionElement

  override fun truncateFirstSymbol(element: InlineCompletionElement): InlineCompletionElement? {
    // Any element type other than SmlInlineCompletionElement makes this cast throw
    // ClassCastException.
    element as SmlInlineCompletionProvider.SmlInlineCompletionElement
    // Returns null once nothing is left to truncate; for example, "ab" becomes "b", then "", then
    // null.
    if (element.text.isEmpty()) return null

    return SmlInlineCompletionProvider.SmlInlineCompletionElement(
      element.text.drop(1),
      element.completionResponse,
      element.suggestionIndex,
      element.requestStartTime,
      element.modelId,
      element.trigger,
      element.language,
    )
  }
}
