/*
 * Waits for the project's indexing to finish, then parses one completed code chunk with the
 * response's code parser and builds its actions. The chunk's existing actions are kept, and the
 * parser's available block actions are appended after them. The finished chunk is then swapped
 * into the unified markdown chunk at the given index on the EDT dispatcher.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.project.DumbService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

internal suspend fun parseLastCodeChunkInBackground(
  projectProvider: ProjectProvider,
  receiver: SmlConversationCollector.InterpreterState.ReceivingResponse,
  code: SmlConversation.CodeChunk,
  codeChunk: ComposeChunk.Code,
  scope: CoroutineScope,
  edtDispatcher: CoroutineContext,
  currentChunkIndex: Long,
  unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
  index: Int,
) {
  // Blocks until the project is in smart mode, so parsing with the project does not run during
  // indexing.
  DumbService.getInstance(projectProvider.project).waitForSmartMode()
  val parsedChunk =
    receiver.codeParser.parseCode(
      code.text,
      code.language?.value,
      projectProvider.project,
      code.metadata,
    )
  val actions =
    codeChunk.actions +
      parsedChunk.availableCodeBlockActions.mapNotNull {
        // Actions whose flag is off, or that have no applicable merger, become null here and are
        // dropped.
        it.toChunkAction(receiver.message as ComposeMessage, parsedChunk, scope, currentChunkIndex)
      }

  // The function returns without waiting for this replacement to run.
  scope.launch(edtDispatcher) {
    // The fenced block drops the common indentation, so "  a\n  b" renders as "a\nb".
    unifiedMarkdownChunk.replaceChunk(
      index,
      ComposeChunk.Code(
        code = parsedChunk,
        markdownBlock =
          MarkdownBlock.CodeBlock.FencedCodeBlock(
            parsedChunk.text.trimIndent(),
            parsedChunk.language?.let { MimeType(it.value) },
          ),
        actions = actions,
        isFinished = true,
        messageId = receiver.message.id,
        metadata = parsedChunk.metadata,
      ),
    )
  }
}
