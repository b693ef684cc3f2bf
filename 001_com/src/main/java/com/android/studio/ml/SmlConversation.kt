package com.android.studio.ml

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler

/** An entry of a chat: the user's request, or a chunk of the answer. */
sealed class SmlConversation {
  /** The user's query as shown; [inlineReferenceRanges] mark references inside [text]. */
  data class Request(
    val text: String,
    val isMarkdown: Boolean = false,
    val inlineReferenceRanges: List<TextRange> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
  ) : SmlConversation() {
    /** A query as the older model API sent it; the [history], [initialInstructions] and [stream] it carried now go with the prompt, not the request. */
    constructor(queryString: String, history: List<SmlConversation>, initialInstructions: String, stream: Boolean) : this(queryString)
  }

  sealed class ResponseChunk : SmlConversation() {
    abstract val metadata: SmlMetadata
    open val text: String get() = ""
  }

  /** A topic the answer speaks of, with a page about it. */
  data class Topic(val topic: String, val url: String)

  /** Markdown text; a [verified] text is a known good answer, not the model's. */
  data class TextChunk(
    override val text: String,
    override val metadata: SmlMetadata = SmlMetadata.NONE,
    val verified: Boolean = false,
    val topics: List<Topic> = emptyList(),
  ) : ResponseChunk()

  /** A fenced code block's content in [language], and its [fragments] once parsed. */
  data class CodeChunk(
    override val text: String,
    override val metadata: SmlMetadata,
    val language: MimeType?,
    val availableCodeBlockActions: List<CodeBlockAction> = emptyList(),
    val fragments: List<CodeFragment> = emptyList(),
    val dependencies: List<DependencyInfo> = emptyList(),
  ) : ResponseChunk() {
    val actions: List<CodeBlockAction> get() = availableCodeBlockActions
  }

  /** Code withheld because it recites a blocked source. */
  data class BlockedCodeChunk(override val metadata: SmlMetadata) : ResponseChunk()

  /** An [error] shown in the answer, its text being the error's message, with [actions] offered for it. */
  data class ErrorChunk(
    val error: ModelError,
    override val metadata: SmlMetadata,
    val actions: List<ActionItem> = emptyList(),
  ) : ResponseChunk() {
    override val text: String get() = error.message
  }

  data class CitationsChunk(val citations: List<Citation>, override val metadata: SmlMetadata) : ResponseChunk() {
    /** The web pages and repositories cited, as links. */
    val citationUrls: List<String> get() = citations.mapNotNull { (it as? Citation.Web)?.url ?: (it as? Citation.RemoteRepository)?.repositoryUrl }
  }

  data class FileUsageChunk(val fileUsage: FileUsage, override val metadata: SmlMetadata) : ResponseChunk()

  /** Closes an answer, with the [topics], [nameSuggestions], [actions] and code block integrations of the whole answer. */
  data class EndOfMessage(
    override val metadata: SmlMetadata,
    val topics: List<Topic> = emptyList(),
    val nameSuggestions: NameSuggestions? = null,
    val actions: List<ActionItem> = emptyList(),
    val codeBlockMetadata: List<IntegrateCodeBlockMetadata> = emptyList(),
  ) : ResponseChunk()

  /** The model calls [tool] with [args]. */
  /** A call of [tool] with [args]; [handler] runs it, while the call is live. */
  data class ToolCallChunk(val tool: Tool<*>, val args: Map<String, Any?>, override val metadata: SmlMetadata, val handler: ToolHandler? = null) : ResponseChunk()

  data class ToolCallResponseChunk(
    val tool: Tool<*>,
    val args: Map<String, Any?>,
    val response: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk()

  data class ToolCallWithResponseChunk(
    val tool: Tool<*>,
    val args: Map<String, Any?>,
    val response: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk()
}
