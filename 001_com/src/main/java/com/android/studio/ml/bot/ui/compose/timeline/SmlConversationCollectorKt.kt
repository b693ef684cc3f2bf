package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.isJava
import com.android.studio.ml.bot.parse.isKotlin
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import kotlinx.coroutines.CoroutineScope

const val DISABLE_CODE_ACTIONS_OVERRIDE = "studiobot.disable.code.actions.override"

/**
 * Returns null when the action should not be shown: its flag is off, or no merger applies to the
 * chunk (merging is offered for Java and Kotlin code only).
 */
internal fun CodeBlockAction.toChunkAction(
  message: ComposeMessage,
  chunk: SmlConversation.CodeChunk,
  scope: CoroutineScope,
  chunkIndex: Long? = null,
): ChunkAction? = when (this) {
  CodeBlockAction.APPLY_CHANGES ->
    if (StudioBotFlags.isApplyChangesActionEnabled()) {
      // The lambda reads the message's metadata each time it is called, not once here.
      ChunkAction.ApplyChanges(chunk, scope, chunkIndex) { message.codeBlockIntegrationMetadata }
    } else null
  CodeBlockAction.ACCEPT_CHANGES ->
    if (StudioBotFlags.isAcceptChangesActionEnabled()) {
      ChunkAction.AcceptChanges(chunk, scope, chunkIndex) { message.codeBlockIntegrationMetadata }
    } else null
  CodeBlockAction.INSERT_AT_CURSOR ->
    ChunkAction.InsertAtCursor(chunk, scope) { message.getCitationsForCode(chunk.text) }
  CodeBlockAction.NEW_FILE ->
    ChunkAction.InsertIntoNewFile(chunk, scope) { message.getCitationsForCode(chunk.text) }
  CodeBlockAction.SCRATCH_FILE ->
    ChunkAction.ScratchFile(chunk, scope)
  CodeBlockAction.INSERT_MANIFEST ->
    ChunkAction.InsertManifest(chunk)
  CodeBlockAction.INSERT_RESOURCES ->
    ChunkAction.InsertResources(chunk)
  CodeBlockAction.ADD_DEPENDENCIES ->
    ChunkAction.InsertDependencies(chunk)
  CodeBlockAction.MERGE_SUGGESTION ->
    JvmCodeMerger.getInstance()?.takeIf { chunk.language.isJava || chunk.language.isKotlin }?.let {
      ChunkAction.MergeSuggestion(chunk, it)
    }
  CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY ->
    JvmCodeMerger.getInstance()?.takeIf { chunk.language.isJava || chunk.language.isKotlin }?.let {
      ChunkAction.MergeSuggestion(chunk, it, docsOnly = true)
    }
}

/**
 * If the language prints as "text/kotlin", this yields "```kotlin\n"; with no language, "```\n". After [rawMarkdown] whose last
 * line is not ended, the fence starts a line of its own.
 */
internal fun codeBlockStartMarkdown(chunk: ComposeChunk.Code, rawMarkdown: String = "") =
  (if (rawMarkdown.isEmpty() || rawMarkdown.endsWith("\n")) "" else "\n") + "${"```"}${chunk.code.language?.toString()?.substringAfter("/") ?: ""}\n"

// Closes the last opened code fence, keeping the indentation of the opening fence, and ends its line
// so that what follows starts on a line of its own.
internal fun codeBlockEndMarkdown(rawMarkdown: String): String {
  // Throws if no line contains a fence, so call this only while a code block is open.
  val lineStartBeforeCodeBlock = rawMarkdown.lines().last { it.contains("```") }.substringBefore("```")
  // Only whitespace before the fence counts as indentation; "> ```" gets none.
  val openingFenceIndentation = lineStartBeforeCodeBlock.takeIf { it.isBlank() } ?: ""
  val lastLine = rawMarkdown.lines().last()
  // With indentation "  ": last line "  " gives "```\n", a blank line "  ```\n", and "val x" gives
  // "\n  ```\n".
  return when {
    lastLine == openingFenceIndentation -> "```\n"
    lastLine.isBlank() -> "$openingFenceIndentation```\n"
    else -> "\n$openingFenceIndentation```\n"
  }
}
