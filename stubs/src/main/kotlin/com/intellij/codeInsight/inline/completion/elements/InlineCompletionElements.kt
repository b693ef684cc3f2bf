// Stand-in for the host's inline completion elements: pieces of suggested text with their colour or attributes.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

interface InlineCompletionElement {
  val text: String
}

class InlineCompletionColorTextElement(override val text: String, val getColor: (Editor) -> Color) : InlineCompletionElement

class InlineCompletionTextElement(override val text: String, val getAttributes: (Editor) -> TextAttributes) : InlineCompletionElement

/** Shortens elements of the kinds it applies to as the user types their first character. */
interface InlineCompletionElementManipulator {
  fun isApplicable(element: InlineCompletionElement): Boolean
  fun truncateFirstSymbol(element: InlineCompletionElement): InlineCompletionElement?
}
