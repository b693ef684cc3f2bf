package com.android.studio.ml.completion

import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.tools.idea.studiobot.MimeType
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Instant

/** How long the rest of an accepted multiline suggestion waits to be offered. */
internal val DEFERRED_SUGGESTION_EXPIRATION = 10.seconds

/**
 * The rest of a multiline suggestion whose first line was accepted. It is kept on the editor and
 * offered by the next request at [cursorOffset] before [suggestionExpiration].
 */
class DeferredMultilineSuggestion(
  val elements: List<InlineCompletionElement>,
  val cursorOffset: Int,
  val suggestionExpiration: Instant,
  val originalRequestMimeType: MimeType,
  val originalCompletionResponse: SmlCodeCompletionResponse,
  val originalSuggestionIndex: Int,
) {
  /** Replaces any suggestion already kept on [editor]. */
  fun storeOnEditor(editor: Editor) = editor.putUserData(KEY, this)

  companion object {
    private val KEY = Key<DeferredMultilineSuggestion>("com.android.studio.ml.completion.DEFERRED_MULTILINE_SUGGESTION")

    fun existsOnEditor(editor: Editor) = editor.getUserData(KEY) != null

    fun getFromEditorAndClear(editor: Editor): DeferredMultilineSuggestion? =
      editor.getUserData(KEY).also { editor.putUserData(KEY, null) }
  }
}
