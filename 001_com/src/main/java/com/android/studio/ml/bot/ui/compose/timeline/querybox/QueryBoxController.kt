package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.input.key.Key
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
  val historyPopupController = HistoryPopupController()
  private var textBeforeHistory = ""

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

  /** Opens the earlier queries, the newest selected, as the Swing box does; nothing while there are none. */
  fun showHistory() {
    if (state.history.isEmpty()) return
    textBeforeHistory = state.textFieldState.text.toString()
    historyPopupController.selectedIndex = state.history.lastIndex
    historyPopupController.isShown = true
  }

  /** Up and Down select an earlier query, which the box shows; Enter keeps it, Escape puts back the text from before. */
  fun onHistoryKey(key: Key): Boolean {
    val popup = historyPopupController
    when (key) {
      Key.DirectionUp, Key.DirectionDown ->
        popup.selectedIndex = (popup.selectedIndex + if (key == Key.DirectionUp) -1 else 1).coerceIn(state.history.indices)
      Key.Enter, Key.Escape -> {
        if (key == Key.Escape) setQuery(textBeforeHistory)
        popup.isShown = false
        popup.selectedIndex = -1
      }
      else -> return false
    }
    return true
  }

  /** Shows the selected earlier query in the box. */
  fun previewHistoryEntry() {
    state.history.getOrNull(historyPopupController.selectedIndex)?.let { setQuery(it.query) }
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
