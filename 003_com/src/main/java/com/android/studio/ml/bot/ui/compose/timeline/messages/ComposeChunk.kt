/*
 * Models each piece of a chat timeline message as a value the Compose UI can render, grouped under
 * one sealed interface so that a `when` over ComposeChunk must handle every implementation. Each
 * implementation carries a message id and model metadata, which some variants require and others
 * let default to null. Most variants are plain data, but UnifiedMarkdown and PlanStepChunk hold
 * Compose snapshot lists and MutableState, so adding or replacing their entries updates the UI in
 * place without building a new chunk. Many toString overrides shorten long markdown or code to 200
 * characters to keep log output bounded.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.agents.ui.AgentChangesSummaryController
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.studio.ml.util.ellipsize
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.FileUsage as SmlFileUsage
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import org.jetbrains.annotations.Nls
import org.jetbrains.jewel.markdown.MarkdownBlock

/** A piece of a timeline message as modelled for the Compose UI. */
sealed interface ComposeChunk {
  /**
   * Nullable here, but Text, Markdown, UnifiedMarkdown, AgentChangesSummary, ToolCall,
   * ToolCallResponse, Code, Citations and PlanStepChunk narrow it to non-null, while BlockedCode,
   * Actions, FileUsage and Error default it to null.
   */
  val metadata: SmlMetadata?
  val messageId: Long

  data class Text(
    val text: String,
    val attachments: List<Attachment>,
    val inlineReferenceRanges: List<TextRange>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    /**
     * Leaves attachments and inlineReferenceRanges out of the string, so two chunks that print the
     * same can still differ under equals.
     */
    override fun toString() = "TextChunk(text=$text, messageId=$messageId, metadata=$metadata)"
  }

  data class Markdown(
    @field:Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val actions: List<ChunkAction> = listOf(),
  ) : ComposeChunk {
    /**
     * Only rawMarkdown is shortened to 200 characters, while markdownBlocks is printed in full.
     */
    override fun toString(): String =
      "TextChunk(actions=$actions, markdown='${rawMarkdown.ellipsize(200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
  }

  data class UnifiedMarkdown(
    val chunks: SnapshotStateList<ComposeChunk>,
    @field:Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    /**
     * Appends to a SnapshotStateList, so composables that read chunks recompose; the data class
     * itself stays the same instance.
     */
    fun addChunk(chunk: ComposeChunk) {
      chunks.add(chunk)
    }

    /**
     * Overwrites the entry at index; index must lie in 0 until chunks.size or the list throws
     * IndexOutOfBoundsException.
     */
    fun replaceChunk(index: Int, merged: ComposeChunk) {
      chunks.set(index, merged)
    }

    override fun toString(): String =
      "UnifiedMarkdownChunk(markdown='${rawMarkdown.ellipsize(200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
  }

  data class AgentChangesSummary(
    val controller: AgentChangesSummaryController,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk

  /**
   * Keeps both the raw argument map and the typed parsedArgs. Because fileChanges has a default
   * but is followed by required parameters, a caller that omits it must pass messageId and
   * metadata by name.
   */
  data class ToolCall<Args : Any>(
    val toolCallId: String,
    val tool: Tool<Args>,
    val toolHandler: ToolHandler?,
    val args: Map<String, Any?>,
    val parsedArgs: Args,
    val response: String?,
    val image: ImageAttachment?,
    val fileChanges: List<FileChange> = listOf(),
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk

  data class ToolCallResponse(
    val tool: Tool<*>,
    val toolCallId: String,
    val response: String,
    val image: ImageAttachment?,
    val fileChanges: List<FileChange> = listOf(),
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk

  /**
   * Plain per-file line counts, not a ComposeChunk itself; Code holds at most one, and it defaults
   * to null.
   */
  data class CodeDiffStats(val fileName: String, val addedLines: Int, val deletedLines: Int)

  data class Code(
    val code: SmlConversation.CodeChunk,
    val markdownBlock: MarkdownBlock.CodeBlock.FencedCodeBlock,
    val actions: List<ChunkAction>,
    val isFinished: Boolean = false,
    val codeDiffStats: CodeDiffStats? = null,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    /**
     * Computed once per instance. A null language, an unknown language or a missing associated
     * file type each make a `!!` throw inside runCatching, and any such exception falls back to
     * plain text.
     */
    val fileType: FileType =
      runCatching { ideLanguage(code.language!!)?.associatedFileType!! }
        .getOrElse {
          // Fall back to plain text file type if we don't recognize the language.
          FileTypes.PLAIN_TEXT
        }

    override fun toString(): String =
      "CodeChunk(actions=$actions, code=${code.toString().ellipsize(200)}, markdownBlock=${markdownBlock.toString().ellipsize(200)}, messageId=$messageId, metadata=$metadata, fileType=$fileType)"
  }

  /**
   * Carries no content, only the message id and optional metadata.
   */
  data class BlockedCode(override val messageId: Long, override val metadata: SmlMetadata? = null) :
    ComposeChunk {
    override fun toString() = "BlockedCodeChunk(messageId=$messageId, metadata=$metadata)"
  }

  data class Actions(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val actions: List<ActionItem> = listOf(),
  ) : ComposeChunk {
    override fun toString() = "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
  }

  data class FileUsage(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val fileUsage: SmlFileUsage = SmlFileUsage(),
  ) : ComposeChunk {
    override fun toString() = "FileUsageChunk(fileUsage=$fileUsage, messageId=$messageId, metadata=$metadata)"
  }

  data class Error(
    @field:Nls(capitalization = Nls.Capitalization.Sentence) @field:RichText.Markdown val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val error: ModelError,
    val actions: List<ActionItem> = listOf(),
  ) : ComposeChunk {
    /**
     * Title and severity read through to error on every access, so they can never disagree with
     * the wrapped ModelError.
     */
    @get:Nls(capitalization = Nls.Capitalization.Title)
    val title: String
      get() = error.title

    val severity: ModelError.Severity
      get() = error.severity

    /**
     * Each markdown block is shortened to 200 characters separately, so the total length still
     * grows with the block count.
     */
    override fun toString(): String =
      "ErrorChunk(error=$error, markdownBlocks='${markdownBlocks.map { it.toString().ellipsize(200) }}', rawMarkdown='${rawMarkdown.ellipsize(200)}', messageId=$messageId, metadata=$metadata)ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
  }

  data class Citations(
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val citations: List<Citation>,
  ) : ComposeChunk {
    override fun toString() = "CitationsChunk(messageId=$messageId, metadata=$metadata, citations=$citations)"
  }

  /**
   * Everything except title, summaryChunks and the ids is observable Compose state, so progress,
   * description, affected files, work log and the running tool can change while the chunk stays in
   * place. summaryChunks is a plain List fixed at construction. currentTool may hold null.
   */
  data class PlanStepChunk(
    val title: String,
    val state: MutableState<StepState>,
    val descriptionChunks: SnapshotStateList<ComposeChunk>,
    val summaryChunks: List<ComposeChunk>,
    val affectedFiles: SnapshotStateList<AffectedFile>,
    val workLogChunks: SnapshotStateList<ComposeChunk>,
    val currentTool: MutableState<ToolCall<*>?>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk

  /**
   * Values held by PlanStepChunk.state, which the UI observes through its MutableState.
   */
  enum class StepState {
    Planned,
    Ongoing,
    Done,
  }
}
