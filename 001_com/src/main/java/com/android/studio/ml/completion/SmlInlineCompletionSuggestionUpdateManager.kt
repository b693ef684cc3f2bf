/*
 * Splits a multiline inline suggestion into a first line that is shown and a remainder that is
 * held back. The held-back elements are stored in the variant's user data under
 * `DEFERRED_ELEMENTS`, and `getDeferredElements` reads them back. Each element keeps its styling
 * through `withText`.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.codeInsight.inline.completion.InlineCompletionFontUtils
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionColorTextElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionTextElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.asFlow

private val DEFERRED_ELEMENTS = Key<List<InlineCompletionElement>>("com.android.studio.ml.completion.DEFERRED_ELEMENTS")

/** The elements a variant holds back until its shown part is accepted. */
internal fun UserDataHolder.getDeferredElements(): List<InlineCompletionElement>? = getUserData(DEFERRED_ELEMENTS)

object SmlInlineCompletionSuggestionUpdateManager : InlineCompletionSuggestionUpdateManager {
  /**
   * With deferred multiline completions on, a suggestion of several lines shows its first line; the
   * rest, from the first line break on, waits in the variant's data. Null for a single line.
   */
  fun buildInitialVariantForMultiline(project: Project, elements: List<InlineCompletionElement>): InlineCompletionVariant? {
    if (!StudioBotFlags.areDeferredMultilineCompletionsEnabled()) return null
    // The first newline in the joined text after trimming trailing whitespace, so a suggestion
    // that only ends in a newline, or that starts with one (index 0), counts as single-line and
    // gets null.
    var cut = elements.joinToString("") { it.text }.trimEnd().indexOf('\n').takeIf { it > 0 } ?: return null
    val shown = mutableListOf<InlineCompletionElement>()
    val deferred = mutableListOf<InlineCompletionElement>()
    // `cut` counts the characters still to show. For "foo(" + "a)\nbar", cut is 6: "foo(" is shown
    // whole and cut drops to 2; "a)" is shown and "\nbar" is deferred; any later element sees a
    // negative cut, `take(0)` yields nothing, and it is deferred whole.
    for (element in elements) {
      val head = element.text.take(cut.coerceAtLeast(0))
      if (head.isNotEmpty()) shown += element.withText(head)
      // The deferred part begins at the newline itself, so the newline is not lost when the
      // remainder is offered.
      if (head.length < element.text.length) deferred += element.withText(element.text.drop(head.length))
      cut -= element.text.length
    }
    return InlineCompletionVariant.build(UserDataHolderBase().apply { putUserData(DEFERRED_ELEMENTS, deferred) }, shown.asFlow())
  }

  // Text and color elements keep their attributes or color; any other element type becomes color
  // text in the default inline-completion font color.
  private fun InlineCompletionElement.withText(text: String): InlineCompletionElement = when (this) {
    is InlineCompletionTextElement -> InlineCompletionTextElement(text, getAttributes)
    is InlineCompletionColorTextElement -> InlineCompletionColorTextElement(text, getColor)
    else -> InlineCompletionColorTextElement(text, InlineCompletionFontUtils::color)
  }
}
