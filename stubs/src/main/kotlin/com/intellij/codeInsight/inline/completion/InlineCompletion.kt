// Stand-in for the host's inline completion API: providers, requests, events, insertion, the per-editor handler and its listeners.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.awt.Color
import javax.swing.JComponent

interface InlineCompletionProvider {
  val id: InlineCompletionProviderID
  val providerPresentation: InlineCompletionProviderPresentation
  val insertHandler: InlineCompletionInsertHandler
  val suggestionUpdateManager: InlineCompletionSuggestionUpdateManager
  fun isEnabled(event: InlineCompletionEvent): Boolean
  suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion

  companion object {
    val EP_NAME = ExtensionPointName.create<InlineCompletionProvider>("com.intellij.inline.completion.provider")
  }
}

data class InlineCompletionProviderID(val id: String)

interface InlineCompletionProviderPresentation {
  fun getTooltip(project: Project?): JComponent
}

/** A completion asked for in [file] of [editor], between [startOffset] and [endOffset]. */
class InlineCompletionRequest(
  val event: InlineCompletionEvent, val file: PsiFile, val editor: Editor, val document: Document, val startOffset: Int, val endOffset: Int,
)

/** What starts a request: the user's explicit call or typing; either asks at the caret. */
sealed class InlineCompletionEvent(private val editor: Editor) {
  class DirectCall(editor: Editor) : InlineCompletionEvent(editor)
  class DocumentChange(val typed: String, editor: Editor) : InlineCompletionEvent(editor)

  /** Null for an editor without a project or a file with PSI. */
  fun toRequest(): InlineCompletionRequest? {
    val project = editor.project ?: return null
    val file = runReadAction { editor.virtualFile?.let { PsiManager.getInstance(project).findFile(it) } } ?: return null
    val offset = editor.caretModel.offset
    return InlineCompletionRequest(this, file, editor, editor.document, offset, offset)
  }
}

/** Where a completion was inserted; it carries the inserted variant's data. */
class InlineCompletionInsertEnvironment(val editor: Editor, val file: PsiFile, val insertedRange: TextRange) : UserDataHolderBase()

interface InlineCompletionInsertHandler {
  fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>)
}

/** Leaves the inserted text as it is. */
open class DefaultInlineCompletionInsertHandler : InlineCompletionInsertHandler {
  override fun afterInsertion(environment: InlineCompletionInsertEnvironment, elements: List<InlineCompletionElement>) {}
}

/** The inline completion of one editor. */
interface InlineCompletionHandler {
  fun addEventListener(listener: InlineCompletionEventListener)
}

object InlineCompletion {
  /** The handler the host keeps on each editor it shows. */
  val HANDLER = Key.create<InlineCompletionHandler>("inline.completion.handler")
  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = editor.getUserData(HANDLER)
}

sealed interface InlineCompletionEventType {
  class Show(val variantIndex: Int) : InlineCompletionEventType
  class VariantSwitched(val toVariantIndex: Int) : InlineCompletionEventType
  class Change(val variantIndex: Int) : InlineCompletionEventType
  object Insert : InlineCompletionEventType
  object Hide : InlineCompletionEventType
}

interface InlineCompletionEventListener {
  fun on(event: InlineCompletionEventType)
}

/** Hands each event to its own method. */
interface InlineCompletionEventAdapter : InlineCompletionEventListener {
  override fun on(event: InlineCompletionEventType) = when (event) {
    is InlineCompletionEventType.Show -> onShow(event)
    is InlineCompletionEventType.VariantSwitched -> onVariantSwitched(event)
    is InlineCompletionEventType.Change -> onChange(event)
    is InlineCompletionEventType.Insert -> onInsert(event)
    is InlineCompletionEventType.Hide -> onHide(event)
  }
  fun onShow(event: InlineCompletionEventType.Show) {}
  fun onVariantSwitched(event: InlineCompletionEventType.VariantSwitched) {}
  fun onChange(event: InlineCompletionEventType.Change) {}
  fun onInsert(event: InlineCompletionEventType.Insert) {}
  fun onHide(event: InlineCompletionEventType.Hide) {}
}

object InlineCompletionFontUtils {
  /** Suggested text is grey. */
  fun color(editor: Editor): Color = Color.GRAY
}
