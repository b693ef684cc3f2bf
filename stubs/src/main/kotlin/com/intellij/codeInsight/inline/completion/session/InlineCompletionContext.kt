// Stand-in for the host's inline completion session: the completion an editor shows.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

class InlineCompletionContext(val elements: List<InlineCompletionElement>) {
  fun textToInsert() = elements.joinToString("") { it.text }

  companion object {
    /** Set on the editor while it shows a completion. */
    val KEY = Key.create<InlineCompletionContext>("inline.completion.context")
    fun getOrNull(editor: Editor): InlineCompletionContext? = editor.getUserData(KEY)
  }
}
