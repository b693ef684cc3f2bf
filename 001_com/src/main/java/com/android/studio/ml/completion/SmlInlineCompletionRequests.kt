package com.android.studio.ml.completion

import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder

/**
 * Completion is on for a project when the user has it on and may share the project's files, in the
 * completion languages that the active model supports.
 */
fun MimeType.isCompletionEnabled(project: Project): Boolean {
  val settings = service<StudioBotAppSettings>()
  return settings.isCodeCompletionEnabled && settings.isContextSharingEnabled(project) &&
         CompletionLanguage.entries.any { it.mimeType == this } &&
         ModelProvider.activeModelProvider().completionModel.isSupportedLanguage(this)
}

/** What the triggering event adds to a request: the other files open in its project, looked up when first read. */
internal class CodeCompletionMetadata(private val event: InlineCompletionEvent) {
  val contextFiles: List<String> by lazy {
    val file = event.toRequest()?.file ?: return@lazy emptyList()
    FileEditorManager.getInstance(file.project).openFiles.filter { it != file.virtualFile }.map { it.path }
  }
}

internal fun InlineCompletionEvent.extractCodeCompletionMetadata() = CodeCompletionMetadata(this)

/** The text before and after the request's range; null for a file without a path or a MIME type. */
internal fun createSmlCompletionRequest(
  request: InlineCompletionRequest,
  fileContextEnabled: Boolean,
  trigger: CompletionEvent.Trigger,
  metadata: CodeCompletionMetadata,
): SmlCodeCompletionRequest? {
  val path = request.file.virtualFile?.path ?: return null
  val mimeType = MimeType.forPsiElement(request.file) ?: return null
  val text = request.document.charsSequence
  return SmlCodeCompletionRequest(
    text.substring(0, request.startOffset), text.substring(request.endOffset), path, mimeType, fileContextEnabled,
    if (fileContextEnabled) metadata.contextFiles else emptyList(), trigger,
  )
}

/** Tells the user why an explicit request gives nothing; requests made while typing stay silent. */
internal fun InlineCompletionRequest.showNoResultForDirectInvocationPopup(message: () -> String) {
  if (event is InlineCompletionEvent.DirectCall) HintManager.getInstance().showInformationHint(editor, message())
}

private val COMPLETION_RESPONSE = Key<SmlCodeCompletionResponse>("com.android.studio.ml.completion.COMPLETION_RESPONSE")
private val SUGGESTION_INDEX = Key<Int>("com.android.studio.ml.completion.SUGGESTION_INDEX")

/** The response a variant came from, and the index of its suggestion there. */
internal fun UserDataHolder.setSmlCodeCompletionResponse(response: SmlCodeCompletionResponse) = putUserData(COMPLETION_RESPONSE, response)
internal fun UserDataHolder.getSmlCodeCompletionResponse(): SmlCodeCompletionResponse? = getUserData(COMPLETION_RESPONSE)
internal fun UserDataHolder.setOriginalSuggestionIndex(index: Int) = putUserData(SUGGESTION_INDEX, index)
internal fun UserDataHolder.getOriginalSuggestionIndex(): Int? = getUserData(SUGGESTION_INDEX)
