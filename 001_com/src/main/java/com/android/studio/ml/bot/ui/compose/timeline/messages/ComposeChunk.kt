/*
 * Models the kinds of content a chat message timeline can hold as a sealed set of immutable data
 * classes, each tagged with the id of the message it belongs to and optional model metadata.
 * UnifiedMarkdown is the one variant with mutable content: it wraps a Compose snapshot list of
 * nested chunks that callers grow or patch through addChunk and replaceChunk. Code derives its IDE
 * file type once, when it is constructed. Most toString overrides pass long markdown or code
 * through ellipsize with a limit of 200, so logging a chunk stays short.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.parse.ideLanguage
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.studio.ml.util.ellipsize
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import org.jetbrains.annotations.Nls
import org.jetbrains.jewel.markdown.MarkdownBlock

/** Represents a single chunk in the interaction. */
sealed interface ComposeChunk {
  val messageId: Long
  /**
   * Nullable here, but Text, Markdown, UnifiedMarkdown, ToolCallResponse, ToolCall, Code and
   * Citations narrow it to non-null, while BlockedCode, Actions, FileUsage and Error accept null
   * and default to it.
   */
  val metadata: SmlMetadata?

  data class Text(
    val text: String,
    val attachments: List<Attachment>,
    val inlineReferenceRanges: List<TextRange>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {

    // Leaves out attachments and inlineReferenceRanges, although the generated equals still
    // compares them.
    override fun toString(): String {
      return "TextChunk(text=$text, messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Markdown(
    @Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val actions: List<ChunkAction> = emptyList(),
  ) : ComposeChunk {

    /**
     * Only rawMarkdown is shortened; the parsed markdownBlocks list is printed in full.
     */
    override fun toString(): String {
      return "TextChunk(actions=$actions, markdown='${ellipsize(rawMarkdown, 200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
    }
  }

  /**
   * The chunks list is a SnapshotStateList, so changes made through addChunk or replaceChunk are
   * seen by Compose readers of the snapshot. Because this is a data class, copy() shares the same
   * list instance, and equals and hashCode read its current contents.
   */
  data class UnifiedMarkdown(
    val chunks: SnapshotStateList<ComposeChunk>,
    @Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val actions: List<ActionItem> = emptyList(),
  ) : ComposeChunk {
    /**
     * Appends to the end, so the order of nested chunks is the order in which they were added.
     */
    fun addChunk(chunk: ComposeChunk) {
      chunks.add(chunk)
    }

    /**
     * Overwrites in place; index must lie in 0 until chunks.size or the list set throws
     * IndexOutOfBoundsException.
     */
    fun replaceChunk(index: Int, merged: ComposeChunk) {
      chunks[index] = merged
    }

    override fun toString(): String {
      return "UnifiedMarkdownChunk(markdown='${ellipsize(rawMarkdown, 200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
    }
  }

  data class ToolCallResponse(
    val response: String,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    override fun toString(): String {
      return "ToolCallResponse(response=$response, messageId=$messageId, metadata=$metadata)"
    }
  }

  /** Represents an invocation of a [Tool]. */
  data class ToolCall<Args : Any>(
    val tool: Tool<Args>,
    val args: Map<String, Any?>,
    val parsedArgs: Args,
    val response: String?,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val toolHandler: ToolHandler? = null,
  ) : ComposeChunk {
    /**
     * toolHandler is not printed.
     */
    override fun toString(): String {
      return "ToolCall(tool=$tool, args=$args, parsedArgs=$parsedArgs, response=$response, messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Code(
    val code: SmlConversation.CodeChunk,
    val markdownBlock: MarkdownBlock.CodeBlock.FencedCodeBlock,
    val actions: List<ChunkAction>,
    val isFinished: Boolean = false,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    // Only calculate it once
    val fileType =
      runCatching {
          // A null language skips ideLanguage() and yields null.
          val ideLanguage = code.language?.ideLanguage()
          // Casting a null file type to non-null FileType throws, and runCatching catches it; for
          // example, a chunk with no language ends up as PLAIN_TEXT.
          return@runCatching ideLanguage?.associatedFileType as FileType
        }
        // If calculation of language threw an exception or associatedFileType is null
        .getOrElse { FileTypes.PLAIN_TEXT }

    /**
     * fileType is declared in the body, not the constructor, so it is printed here but ignored by
     * equals and copy. copy() builds a new instance, which computes fileType again.
     */
    override fun toString(): String {
      return "CodeChunk(actions=$actions, code=${ellipsize(code.toString(), 200)}, markdownBlock=${ellipsize(markdownBlock.toString(),200)}, messageId=$messageId, metadata=$metadata, fileType=$fileType)"
    }
  }

  data class BlockedCode(override val messageId: Long, override val metadata: SmlMetadata? = null) :
    ComposeChunk {
    override fun toString(): String {
      return "BlockedCodeChunk(messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Actions(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val actions: List<ActionItem> = emptyList(),
  ) : ComposeChunk {
    override fun toString(): String {
      return "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
    }
  }

  data class FileUsage(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val fileUsage: com.android.tools.idea.studiobot.FileUsage =
      com.android.tools.idea.studiobot.FileUsage(),
  ) : ComposeChunk {
    override fun toString(): String {
      return "FileUsageChunk(fileUsage=$fileUsage, messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Error(
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @RichText.Markdown
    val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val error: ModelError,
    val actions: List<ActionItem> = emptyList(),
  ) : ComposeChunk {
    /**
     * Read from error on every access rather than stored, so it always matches the wrapped
     * ModelError.
     */
    @get:Nls(capitalization = Nls.Capitalization.Title)
    val title: String
      get() = error.title

    val severity: ModelError.Severity
      get() = error.severity

    /**
     * Each markdown block is shortened separately; for example, three blocks give a list of three
     * strings of at most 200. The action list is appended as a second, ActionsChunk-styled
     * description.
     */
    override fun toString(): String {
      val truncatedMarkdown = markdownBlocks.map { ellipsize(it.toString(), 200) }
      return "ErrorChunk(error=$error, markdownBlocks='$truncatedMarkdown', rawMarkdown='${ellipsize(rawMarkdown, 200)}', messageId=$messageId, metadata=$metadata)" +
        "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
    }
  }

  data class Citations(
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val citations: List<Citation>,
  ) : ComposeChunk {
    /**
     * Prints the citations list in full, without shortening.
     */
    override fun toString(): String =
      "CitationsChunk(messageId=$messageId, metadata=$metadata, citations=$citations)"
  }
}
