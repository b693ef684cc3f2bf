package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.SubmittedQuery
import com.intellij.openapi.project.Project

/** What the query box holds: the query being typed, the references picked for it with `@`, the images attached to it, and the queries sent before, newest last. */
class QueryBoxState {
  val textFieldState = TextFieldState()
  val references = mutableStateListOf<QueryReference>()
  val attachments = mutableStateListOf<Attachment.Image>()
  val history = mutableStateListOf<HistoryEntry>()

  data class HistoryEntry(val query: String)
}

/** Drives the query box: offers what an `@` word being typed may refer to, puts a picked reference in the query, and hands the query over to be sent. */
class QueryBoxController(private val project: Project) {
  val state = QueryBoxState()
  val completionPopupController = CompletionPopupController(::acceptReference)

  /** Offers the references of the registered and the active model's lookup providers for the `@` word the query ends with; none without such a word. */
  suspend fun lookUpReferences() {
    val prefix = Regex("@(\\S*)$").find(state.textFieldState.text)?.groupValues?.get(1)
    val references = if (prefix == null) emptyList()
    else (ReferenceLookupProvider.EP_NAME.extensionList + ModelProvider.activeModelProvider().getReferenceLookupProviders())
      .flatMap { it.getReferencesByPrefix(prefix, project) }
    completionPopupController.show(references.groupBy { it.category }.flatMap { (category, found) -> listOf(CompletionPopupItem.Category(category)) + found.map(CompletionPopupItem::Completion) })
  }

  /** Replaces the `@` word being typed with [reference]'s name and keeps the reference for the query. */
  fun acceptReference(reference: QueryReference) {
    state.textFieldState.edit { replace(originalText.lastIndexOf('@').coerceAtLeast(0), length, "@${reference.shortName} ") }
    state.references += reference
    completionPopupController.show(emptyList())
  }

  /** Puts [query] in the box for the user to send. */
  fun setQuery(query: String) = state.textFieldState.setTextAndPlaceCursorAtEnd(query)

  /** The query typed, with its images and the attachments of the references still named in it, and empties the box; null while the box holds only blanks. */
  internal fun takeQuery(): SubmittedQuery.UserQuery? {
    val query = state.textFieldState.text.toString().trim().ifEmpty { return null }
    val references = state.references.filter { "@${it.shortName}" in query }
    val images = state.attachments.toList()
    state.textFieldState.clearText()
    state.references.clear()
    state.attachments.clear()
    state.history += QueryBoxState.HistoryEntry(query)
    return SubmittedQuery.UserQuery(
      query,
      references.mapNotNull { it.toAttachment() } + images,
      inlineReferenceRanges = references.flatMap { reference ->
        Regex.fromLiteral("@${reference.shortName}").findAll(query).map { TextRange(it.range.first, it.range.last + 1) }
      },
    )
  }
}
