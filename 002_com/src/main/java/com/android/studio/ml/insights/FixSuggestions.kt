package com.android.studio.ml.insights

import com.android.tools.idea.insights.ai.transform.TransformDiffViewerEvent
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.toList

/**
 * Asks the active model to fix [insight] in [files] (sent with their text only where the user allows context sharing), and emits
 * the new text of each file its answer gives in full, as a code block after a line naming the file's path, or why there is none.
 */
fun suggestFixBlock(
  project: Project,
  files: List<VirtualFile>,
  insight: String,
  flow: MutableSharedFlow<TransformDiffViewerEvent>,
): suspend CoroutineScope.() -> Unit = {
  val shared = if (ContextSharingSettingsProvider.isContextSharingAllowed(project)) files else emptyList()
  val query = buildString {
    append("Suggest a fix for this issue in the app:\n$insight\n\n")
    append("Give the full new text of each file you change as a code block right after a line holding only the file's path.\n")
    for (file in shared) append("\n${file.path}\n```\n${readAction { FileDocumentManager.getInstance().getDocument(file)?.text }}\n```\n")
  }
  // The remote model's pieces (those with its metadata) are the answer's paragraphs and code blocks, split at the blank
  // lines between them; other models' pieces are fragments of one text.
  val answer = runCatching {
    StudioBot.getInstance().model(project).generateContent(buildPrompt(project) { userMessage { text(query, emptyList()) } }).toList()
      .joinToString("") { if ((it as? Content.TextContent)?.metadata?.containsKey("SML_METADATA") == true) "${it.text}\n\n" else it.text }
  }
  val newTexts = answer.getOrNull()?.let { text ->
    shared.mapNotNull { file -> Regex("(?m)^${Regex.escape(file.path)}\\s*\\n```[^\\n]*\\n(.*?)\\n```", RegexOption.DOT_MATCHES_ALL).find(text)?.let { file to it.groupValues[1] } }
  }.orEmpty().toMap()
  flow.emit(
    when {
      answer.isFailure -> TransformDiffViewerEvent.Failed("The model did not answer: ${answer.exceptionOrNull()?.message}")
      newTexts.isEmpty() -> TransformDiffViewerEvent.Failed("The model suggested no change to the files")
      else -> TransformDiffViewerEvent.FixReady(newTexts)
    }
  )
}
