/*
 * Defines the contract of the chat model and the helpers that connect it to prompts and to
 * streamed replies. On the way in, currentMessage, historyMessage and makePromptContext return
 * builder lambdas to be applied to a PromptBuilder, and appendChunksFrom flushes collected reply
 * chunks into one model message. On the way out, a Flow of Content can be regrouped by
 * chunkMarkdown or bufferMarkdown, each item is mapped by toChunk to a text, code, blocked,
 * tool-call or tool-response chunk, and createEndOfMessage sums the chunks up. bufferMarkdown
 * reads StudioBotFlags.isComposeToolWindowUiUsed once for each collection.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.agents.tools.ReplaceFileTextByPathChatTool
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.TopicRecognizer
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.bot.parse.ideLanguage
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.prompting.toContextFileOrNull
import com.android.studio.ml.util.ContentUtils
import com.android.studio.ml.util.MarkdownChunker
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.read.GetAllOpenFileTextsTool
import com.google.aiplugin.agents.tools.read.GetCurrentFileTextTool
import com.google.aiplugin.agents.tools.read.GetFileTextByPathTool
import com.google.aiplugin.agents.tools.read.GetSelectedTextTool
import com.google.aiplugin.agents.tools.search.FindFilesByNameSubstringTool
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import kotlin.math.max
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import org.jetbrains.annotations.VisibleForTesting

/**
 * Three overloads of converseAndPersist. Each takes the shared flow and buffer that the
 * conversation is written to, plus one entry point for checking reply chunks.
 */
interface BotModel {
  /**
   * Overload that takes query text. displayText defaults to the query itself, and attachments and
   * inline reference ranges default to none.
   */
  suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = query,
    attachments: List<Attachment> = emptyList(),
    inlineReferenceRanges: List<TextRange> = emptyList(),
    config: GenerationConfig? = null,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode
  )

  /**
   * Overload that takes a ready prompt. displayText defaults to the query string of the prompt's
   * last message, the reply is treated as markdown unless told otherwise, and an agent is
   * optional.
   */
  suspend fun converseAndPersist(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = prompt.lastMessage().queryString(),
    config: GenerationConfig? = null,
    isMarkdown: Boolean = true,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode,
    agent: Agent? = null,
  )

  /**
   * Overload for a response that is already known. By default the whole response becomes one
   * text chunk, with no metadata and no topics.
   */
  suspend fun converseAndPersist(
    query: String,
    response: String,
    config: GenerationConfig? = null,
    responseChunkFactory: () -> SmlConversation.ResponseChunk = {
      SmlConversation.TextChunk(
        text = response,
        metadata = SmlMetadata.NONE,
        verified = false,
        topics = emptyList()
      )
    },
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer
  )

  fun runHallucinationDetector(project: Project, responseChunks: List<SmlConversation.ResponseChunk>)
}

/**
 * Generation config with citations switched off.
 */
internal val CHAT_GENERATION_CONFIG: GenerationConfig = GenerationConfig(includeCitations = false)

/**
 * A blank line, which separates markdown paragraphs. bufferMarkdown splits its buffer on it.
 */
private const val MARKDOWN_PARAGRAPH_DELIMITER = "\n\n"

/** Maximum chars to send to the model. */
const val MAX_HISTORY_CHAR: Int = 22000

/** The chat agent's tools: those on the editor's files, then the project tools of [ToolsProvider] whose names these don't take. */
internal fun getDefaultTools(): Set<Tool<*>> {
  val chatTools = setOf<Tool<*>>(
    GetFileTextByPathTool(),
    ReplaceFileTextByPathChatTool(),
    FindFilesByNameSubstringTool(),
    GetAllOpenFileTextsTool(),
    GetCurrentFileTextTool(),
    GetSelectedTextTool(),
  )
  // A project tool whose name matches one of the chat tools is dropped, so the chat tool's version
  // is the one used. For example, if ToolsProvider also returns a tool named like
  // GetFileTextByPathTool, only the chat tool remains.
  return chatTools + ToolsProvider.getTools(null).filterNot { tool -> chatTools.any { it.name == tool.name } }
}

/**
 * Adds one image as a blob. Its extra data carries the loaded painter, the attachment id and, when
 * known, the path.
 */
private fun PromptBuilder.MessageBuilder.imageAttachment(attachment: ImageAttachment) {
  when (attachment) {
    is Attachment.InMemoryImage -> {
      // In-memory images must already be loaded, because any other painter state makes the cast
      // throw.
      blob(
        bytes = (attachment.painter.value as LoadablePainter.Loaded).imageBytes,
        mimetype = attachment.mimeType,
        citationSources = emptyList(),
        extraData = buildMap {
          put("AttachmentPainter", (attachment.painter.value as LoadablePainter.Loaded).painter)
          put("AttachmentId", attachment.id)
          // The path key is added only when a path exists. For file images it is always added.
          attachment.path?.let { put("AttachmentPath", it) }
        }
      )
    }
    is Attachment.Image -> {
      // File images are added only once loaded. An image that is not loaded is logged and left
      // out, and the message is sent without it.
      if (attachment.painter.value is LoadablePainter.Loaded) {
        // painter.value is read again into a local so it can be smart-cast. The check narrows its
        // type and throws if it is no longer Loaded.
        val loadablePainter = attachment.painter.value
        check(loadablePainter is LoadablePainter.Loaded) { "Only loaded images can be serialized." }
        blob(
          bytes = loadablePainter.imageBytes,
          mimetype = attachment.mimeType,
          citationSources = emptyList(),
          extraData = mapOf(
            "AttachmentPainter" to loadablePainter.painter,
            "AttachmentId" to attachment.id,
            "AttachmentPath" to attachment.path,
          )
        )

      }
      else {
        Logger.getInstance(PromptBuilder.MessageBuilder::class.java).info("Ignoring non-loaded image attachment:\n" +
                                                                          attachment)
      }
    }
  }
}

/** The query's text, then the images attached to it or offered by the context. */
internal fun currentMessage(
  query: String, attachments: List<Attachment>, imageContext: List<ImageAttachment>): PromptBuilder.MessageBuilder.() -> Unit = {
  text(query, emptyList())
  (attachments.filterIsInstance<ImageAttachment>() + imageContext).forEach { imageAttachment(it) }
}

/** An earlier query of the history, with its images. */
internal fun historyMessage(
  request: SmlConversation.Request, history: List<SmlConversation>, index: Int): PromptBuilder.MessageBuilder.() -> Unit =
  currentMessage(request.text, request.attachments, emptyList())

/** The context texts, then the files: those of the context, those attached to the query and those of the drawer. */
internal fun makePromptContext(
  textContext: List<Attachment.TextFile>,
  genericContext: List<Attachment.Text>,
  attachedFiles: List<Prompt.ContextFile>,
  contextDrawerAttachments: List<Prompt.ContextFile>,
): PromptBuilder.ContextBuilder.() -> Unit = {
  genericContext.forEach { text(it.text, it.filesUsed) }
  files(textContext.mapNotNull(ContextDrawerAttachment::toContextFileOrNull) + attachedFiles + contextDrawerAttachments)
}

/** Each Kotlin code block as the model wrote it. */
internal val combinedCodeBlockTransform: (SmlConversation.CodeChunk) -> CharSequence = { it.text }

/**
 * Returns the text files attached directly and those inside attached folders, drops the ones the
 * project's AI exclude service excludes, and drops any that cannot become a context file.
 */
internal fun getTextContextFiles(
  attachments: List<Attachment>, project: Project): List<Prompt.ContextFile> {

  // A path with no virtual file gives null, so the comparison with true is false and the file is
  // kept.
  return getAttachedTextFiles(attachments)
    .filterNot { a -> VirtualFileManager.getInstance().findFileByNioPath(a.path)?.let { StudioBot.getInstance().aiExcludeService(project).isFileExcluded(it) } == true }
    .mapNotNull(ContextDrawerAttachment::toContextFileOrNull)
}

/**
 * Directly attached files come first, then the text files of each attached folder, in order.
 */
private fun getAttachedTextFiles(attachments: List<Attachment>): List<Attachment.TextFile> {
  val fileAttachments = attachments.filterIsInstance<Attachment.TextFile>()
  val folderAttachments = attachments
    .filterIsInstance<Attachment.Folder>()
    .flatMap(Attachment.Folder::textFileAttachments)
  return fileAttachments + folderAttachments
}

/**
 * Appends the text and code chunks of [conversationEvents] as one model message to this
 * [PromptBuilder], then clears [conversationEvents].
 */
internal fun PromptBuilder.appendChunksFrom(conversationEvents: MutableList<SmlConversation>) {
  // With no events, no model message is added.
  if (conversationEvents.isNotEmpty()) {
    modelMessage {
      conversationEvents.forEach { chunk ->
        when (chunk) {
          is SmlConversation.TextChunk -> text(chunk.text, emptyList())
          is SmlConversation.CodeChunk -> code(chunk.text, chunk.language.ideLanguage(), emptyList())
          else -> {
            // Other chunk types, such as tool calls, are logged and left out of the message, but
            // they are still cleared below.
            Logger.getInstance(BotModel::class.java).warn("Unsupported chunk type: " + chunk::class.simpleName)
          }
        }
      }
    }
    // The list is emptied so that the next call starts a new model message.
    conversationEvents.clear()
  }
}

/**
 * The when has one branch per Content type, and the query is used only for text.
 */
internal fun Content.toChunk(query: String): SmlConversation.ResponseChunk = when (this) {
  is Content.TextContent -> toTextChunk(query)
  is Content.FunctionCall -> toToolCallChunk()
  is Content.FunctionCallResponse -> toToolCallResponseChunk()
}

internal fun Content.FunctionCall.toToolCallChunk(): SmlConversation.ResponseChunk {
  // The tool must be a Tool, or the cast throws. A handler that is not a ToolHandler becomes null.
  return SmlConversation.ToolCallChunk(tool as Tool<*>, args, SmlMetadata.NONE, handler as? ToolHandler)
}

internal fun Content.FunctionCallResponse.toToolCallResponseChunk(): SmlConversation.ResponseChunk {
  return SmlConversation.ToolCallResponseChunk(call.tool as Tool<*>, call.args, response, SmlMetadata.NONE)
}

internal fun Content.TextContent.toTextChunk(query: String): SmlConversation.ResponseChunk {
  // The metadata stored under "SML_METADATA" is used when it is an SmlMetadata, and NONE
  // otherwise.
  val metadata: SmlMetadata = metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE
  // A single BLOCK citation makes the whole content a blocked chunk, and its text is not kept.
  val isBlocked: Boolean = this.citations.any { it.action == CitationAction.BLOCK }
  val isVerified: Boolean = this.metadata["IS_VERIFIED_RESPONSE"] as? Boolean == true

  // The order of the cases decides ties. Blocked beats verified, and verified beats a code fence,
  // so a verified reply that starts with ``` stays a verified text chunk. Topics are only found
  // for plain, unverified text.
  return when {
    isBlocked -> SmlConversation.BlockedCodeChunk(metadata)
    isVerified -> SmlConversation.TextChunk(text, metadata, true)
    text.startsWith("```") -> {
      val codeBlockData = ContentUtils.getCodeBlockData(text)
      // The docs-only merge action is offered only when the query starts with one of these two
      // comment prompts. Any other code block gets no actions.
      val codeBlockActions = if (query.startsWith("Add or improve JavaDoc comment:") || query.startsWith(
            "Add or improve KDoc comment:")) listOf(CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY) else listOf()
      SmlConversation.CodeChunk(
        codeBlockData.code,
        metadata,
        codeBlockData.language,
        availableCodeBlockActions = codeBlockActions)
    }
    else -> SmlConversation.TextChunk(text, metadata, false, TopicRecognizer.find(text))
  }
}

@VisibleForTesting
internal fun createEndOfMessage(
  messageChunks: List<SmlConversation.ResponseChunk>,
  actions: List<ActionItem> = emptyList(),
  codeBlockMetadata: List<IntegrateCodeBlockMetadata> = emptyList()
): SmlConversation.EndOfMessage {
  // Name suggestions are looked for in all chunks. Topics come only from text chunks,
  // de-duplicated in order of first appearance.
  val nameSuggestions = NameSuggestions.find(messageChunks)
  val topics = messageChunks.filterIsInstance<SmlConversation.TextChunk>().flatMap { it.topics }.distinct()
  // Uses the first chunk whose traceId is positive. For chunks with traceIds 0, 7 and 9 this is
  // the chunk with 7. If none is positive, the result is NONE.
  val metadata: SmlMetadata = messageChunks.firstNotNullOfOrNull { chunk ->
    chunk.metadata.takeIf { chunk.metadata.traceId > 0 }
  } ?: SmlMetadata.NONE

  return SmlConversation.EndOfMessage(metadata, topics, nameSuggestions, actions, codeBlockMetadata)
}

/**
 * Splits each text content of the stream into smaller markdown chunks. Other [Content] types
 * pass through unmodified.
 */
internal fun Flow<Content>.chunkMarkdown(): Flow<Content> {
  return flow {
    collect { content ->
      if (content !is Content.TextContent) {
        emit(content)
        return@collect
      }

      // A new chunker for each content. Each piece repeats the original's citations, metadata and
      // actions.
      val chunks = MarkdownChunker().chunk(content.text)
      for (chunk in chunks) {
        emit(
          Content.TextContent(
            chunk,
            content.citations,
            content.metadata,
            content.actions,
          )
        )
      }
    }
  }
}

/**
 * Buffers streamed text into paragraphs, or into whole words when the compose tool window UI is
 * used. Code blocks flush the buffer and are emitted as they are.
 *
 * Other [Content]-types and verified responses are passed through unmodified. E.g. function calls, etc.
 */
@VisibleForTesting
internal fun Flow<Content>.bufferMarkdown(): Flow<Content> = flow {
  // Read once when collection starts. Words are used for the Compose UI, paragraphs otherwise.
  val composeToolWindowUiUsed = StudioBotFlags.isComposeToolWindowUiUsed
  // Buffered text goes out with the metadata of the most recent text content, not the content it
  // came from.
  var metadata: Map<String, Any> = mapOf()
  // Citations add up across text contents until emitBufferedTextIfAny clears them.
  val citations: MutableList<Citation> = mutableListOf()
  var textBuffer = ""

  // Emits the buffered text, if any, with the collected citations and clears both.
  suspend fun emitBufferedTextIfAny(): Unit {
    // With an empty buffer nothing is emitted and the collected citations are kept for the next
    // text.
    if (textBuffer.isNotEmpty()) {
      emit(Content.TextContent(textBuffer, citations.toList(), metadata))
      textBuffer = ""
      citations.clear()
    }
  }

  this@bufferMarkdown.collect { content ->
    when {
      // This content bypasses the buffer without flushing it, so text still buffered is emitted
      // after it.
      content !is Content.TextContent || content.metadata["IS_VERIFIED_RESPONSE"] as? Boolean == true -> {
        // Pass through non-text and verified content unmodified.
        emit(content)
      }
      else -> {
        metadata = content.metadata
        citations.addAll(content.citations)
        when {
          // The buffer is flushed first to keep the text before the code block in order. The
          // block's citations have already been added, so they also go out with the flushed text,
          // or stay for the next text if nothing was buffered.
          content.text.startsWith("```") -> {
            emitBufferedTextIfAny()
            emit(content)
          }
          else -> {
            textBuffer += content.text
            if (composeToolWindowUiUsed) {
              // Emits everything up to and including the last space or newline and keeps the rest.
              // For example, "Hello wor" emits "Hello " and keeps "wor".
              val lastSpace = textBuffer.lastIndexOf(" ")
              val lastNewline = textBuffer.lastIndexOf("\n")
              // With no space or newline, the whole buffer goes out at once. For example, "Hel" is
              // emitted as it is.
              if (lastSpace == -1 && lastNewline == -1) {
                emitBufferedTextIfAny()
                return@collect
              }
              val maxLastIdx = max(lastSpace, lastNewline)
              // Citations are not cleared here, so they also go with later pieces until
              // emitBufferedTextIfAny runs.
              emit(Content.TextContent(textBuffer.substring(0, maxLastIdx + 1), citations.toList(), metadata))
              textBuffer = textBuffer.substring(maxLastIdx + 1)
              return@collect
            }
            // For example, "a\n\nb\n\nc" gives a, b and c: a and b are emitted and c is kept.
            // "a\n\n" gives a and an empty string. Blank pieces, such as those from "\n\n\n\n",
            // are dropped.
            val split = textBuffer.split(MARKDOWN_PARAGRAPH_DELIMITER)

            // If the split isn't empty the last item is a partial paragraph. Other paragraphs in
            // the list are safe to display.
            if (split.size > 1) {
              split
                .dropLast(1)
                .filter { it.isNotBlank() }
                .map { Content.TextContent(it, citations.toList(), metadata) }
                .forEach { emit(it) }
            }

            // Set the text buffer back on the last partial paragraph. It may be empty.
            textBuffer = split.last()
          }
        }
      }
    }
  }

  // Emit anything else left in the buffer (generally partial paragraphs at the end of the stream).
  emitBufferedTextIfAny()
}
