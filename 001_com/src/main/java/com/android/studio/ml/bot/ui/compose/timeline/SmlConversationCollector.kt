/*
 * Converts a stream of SmlConversation events into ComposeMessage objects for the chat timeline
 * and hands them out one at a time through newMessagesFlow. A Request emits the user question and,
 * right after it, an empty bot response, then switches currentState to ReceivingResponse. Later
 * ResponseChunk events become ComposeChunk values that are appended to that response on the EDT.
 * Consecutive markdown or code pieces are merged into one UnifiedMarkdown chunk whose raw text is
 * reparsed on each append, and a code block that has stopped growing is sent to a background
 * parsing dispatcher. EndOfMessage waits for all pending append jobs, attaches feedback and
 * trailing actions, marks the response complete and returns to Idle, which also clears
 * isBusyReceiving.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.agents.tools.RenderableTool
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.MimeType as StudioBotMimeType
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.getArgKlass
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

/**
 * Subscribes to [SmlConversation] events and emits a flow of [ComposeMessage] instances.
 */
internal class SmlConversationCollector(
  private val userAvatarProvider: () -> ImageBitmap,
  private val codeParser: BotCodeParser = BotCodeParserImpl(),
  shouldStripLinks: () -> Boolean = StripLinksIfNotSanitized,
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val codeParsingDispatcher : CoroutineDispatcher = ApplicationManager.getApplication()
    .service<CodeParsingThreadProvider>()
    .codeParsingSingleThreadDispatcher,
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultDispatcher + CoroutineName("SmlConversationCollector"))
): ConversationCollector {
  /**
   * Used both for event-order errors and for tracing chunk flow per message ID.
   */
  private val logger = Logger.getInstance(SmlConversationCollector::class.java)

  /**
   * Backing state for isBusyReceiving; only the currentState setter writes it, so it is true
   * exactly while a response is being received.
   */
  private val _isBusy = MutableStateFlow(false)
  override val isBusyReceiving = _isBusy.asStateFlow()

  /**
   * One processor is shared by every chunk this collector creates, including chunks built inside
   * ReceivingResponse, so link stripping is decided once through shouldStripLinks when the
   * collector is constructed.
   */
  @VisibleForTesting
  internal val markdownProcessor = MarkdownProcessor(commonMarkParser = createMarkdownParser(shouldStripLinks))

  /**
   * Idle means no bot response is open; ReceivingResponse owns the single BotResponse that
   * incoming chunks are appended to.
   */
  sealed interface InterpreterState{
    object Idle : InterpreterState
    // Holds the message under construction and the dispatchers it needs. It is created fresh for
    // each response, so no merge state carries over between messages.
    class ReceivingResponse(
      val message: ComposeMessage.BotResponse,
      val codeParser: BotCodeParser,
      private val markdownProcessor: MarkdownProcessor,
      private val edtDispatcher: CoroutineContext,
      private val codeParsingDispatcher: CoroutineDispatcher
    ) : InterpreterState {

      /**
       * Each call launches its own EDT coroutine and returns the Job, which callers record so
       * onCompleteMessage can wait for it. All edits to message.chunks happen inside these
       * coroutines.
       */
      fun appendChunk(chunk: ComposeChunk, scope: CoroutineScope, projectProvider: ProjectProvider) = scope.launch(edtDispatcher) {
        val lastChunk = message.chunks.lastOrNull()
        // A tool response never becomes a chunk of its own: it replaces a ToolCall that is the
        // last chunk with a copy carrying the response. If the last chunk is anything else, the
        // response is not added.
        if (chunk is ComposeChunk.ToolCallResponse) {
          if (lastChunk is ComposeChunk.ToolCall<*>) {
            message.replaceChunk(message.chunks.last(), addResponse(lastChunk, chunk.response))
          }
          return@launch
        }

        // This runs before the chunk type is checked, so a non-text chunk that arrives after a
        // non-unified chunk first leaves a new empty UnifiedMarkdown ahead of it.
        var unifiedMarkdownChunk = getLastUnifiedMarkdownChunk()
        // Markdown following markdown is fused into the last inner chunk instead of adding a new
        // one, so a streamed paragraph stays a single parsed block.
        if (shouldMergeMarkdownChunks(unifiedMarkdownChunk, chunk)) {
          val index = unifiedMarkdownChunk.chunks.size - 1
          val lastChunk = unifiedMarkdownChunk.chunks[index] as ComposeChunk.Markdown
          val mergedChunk = mergeMarkdownChunks(lastChunk, chunk as ComposeChunk.Markdown)
          unifiedMarkdownChunk.replaceChunk(index, mergedChunk)
          // The unified raw text grows by the same piece. For example, "Use " plus a chunk "this"
          // gives "Use this", which is then reparsed as a whole.
          val newMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.rawMarkdown
          replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, newMarkdown)
        }
        else if (shouldMergeCodeChunks(unifiedMarkdownChunk, chunk)){
          val index = unifiedMarkdownChunk.chunks.size - 1
          val lastChunk = unifiedMarkdownChunk.chunks[index] as ComposeChunk.Code
          val mergedChunk = mergeCodeChunks(lastChunk, chunk as ComposeChunk.Code)
          unifiedMarkdownChunk.replaceChunk(index, mergedChunk)
          val newMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.code.text
          replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, newMarkdown)
        }
        else {
          // Any chunk that is not merged ends the previous code block, so that block is final here
          // and can be parsed for actions before the new chunk is added.
          parseLastCodeChunkAndAddActionsIfNeeded(unifiedMarkdownChunk, scope, edtDispatcher, codeParsingDispatcher, projectProvider)
          // Chunks that are neither markdown nor code bypass the unified block and become
          // top-level chunks of the message.
          when (chunk) {
            is ComposeChunk.Markdown -> {
              processNewMarkdownChunk(unifiedMarkdownChunk, chunk)
            }

            is ComposeChunk.Code -> {
              processNewCodeChunk(unifiedMarkdownChunk, chunk)
            }

            else -> message.addChunk(chunk)
          }
        }
      }

      /**
       * Rebuilds the tool call with every field kept except the response, which is replaced by
       * newResponse.
       */
      private fun <Args : Any> addResponse(toolCall: ComposeChunk.ToolCall<Args>, newResponse: String): ComposeChunk.ToolCall<Args> =
        ComposeChunk.ToolCall(
        toolCall.tool,
          toolCall.args,
          toolCall.parsedArgs,
          newResponse,
          toolCall.messageId,
          toolCall.metadata,
          toolCall.toolHandler
      )

      /**
       * Verified text is kept in its own list. Slot 0 always holds one UnifiedMarkdown, and any
       * other chunk kinds are appended after it. This runs on the caller's thread and is not
       * tracked as a job.
       */
      fun appendVerifiedChunk(chunk: ComposeChunk) {
        // The unified block is created lazily on the first verified chunk, so the cast below
        // always finds one at index 0.
        if (message.verifiedResponseChunks.isEmpty()) {
          val newUnifiedMarkdownChunk =
            ComposeChunk.UnifiedMarkdown(mutableStateListOf(), "", emptyList(), message.id, SmlMetadata.NONE, emptyList())
          message.verifiedResponseChunks.add(newUnifiedMarkdownChunk)
        }
        // Unlike the streaming path, verified markdown chunks are added one by one without
        // merging.
        val unifiedMarkdownChunk = message.verifiedResponseChunks[0] as ComposeChunk.UnifiedMarkdown
        when (chunk) {
          is ComposeChunk.Markdown -> {
            val newMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.rawMarkdown
            unifiedMarkdownChunk.addChunk(chunk)
            updateVerifiedUnifiedMarkdownChunks(newMarkdown, unifiedMarkdownChunk, chunk.metadata)
          }

          is ComposeChunk.Code -> {
            // Each verified code chunk is opened and closed at once, so every piece renders as a
            // complete block of its own.
            val openedMarkdown = unifiedMarkdownChunk.rawMarkdown + codeBlockStartMarkdown(chunk, unifiedMarkdownChunk.rawMarkdown) + chunk.code.text
            val newMarkdown = openedMarkdown + codeBlockEndMarkdown(openedMarkdown)
            unifiedMarkdownChunk.addChunk(chunk)
            updateVerifiedUnifiedMarkdownChunks(newMarkdown, unifiedMarkdownChunk, chunk.metadata)
          }

          else -> {
            // Non-text verified chunks are appended after the unified block, in arrival order.
            message.verifiedResponseChunks.add(chunk)
          }
        }
      }

      /**
       * The last code block of a response is never followed by a chunk that would trigger its
       * parsing, so it is parsed here. The search takes the last UnifiedMarkdown anywhere in the
       * message, because it need not be the final chunk.
       */
      fun markCompleted(scope: CoroutineScope, projectProvider: ProjectProvider) {
        // A message with no UnifiedMarkdown, such as one with only tool calls, skips parsing and
        // is only marked as no longer in progress.
        val unifiedMarkdownChunk = message.chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().lastOrNull()
        if (unifiedMarkdownChunk != null) {
          parseLastCodeChunkAndAddActionsIfNeeded(unifiedMarkdownChunk, scope, edtDispatcher, codeParsingDispatcher, projectProvider)
        }
        message.inProgress.value = false
      }

      /**
       * Guarantees that the message ends in a UnifiedMarkdown, appending an empty one when the
       * message is empty or ends in another chunk kind, such as a tool call. Text that follows a
       * tool call therefore starts a new block.
       */
      private fun getLastUnifiedMarkdownChunk(): ComposeChunk.UnifiedMarkdown {
        if (message.chunks.isEmpty() || message.chunks.last() !is ComposeChunk.UnifiedMarkdown) {
          val newUnifiedMarkdownChunk =
            ComposeChunk.UnifiedMarkdown(mutableStateListOf(), "", emptyList(), message.id, SmlMetadata.NONE, emptyList())
          message.addChunk(newUnifiedMarkdownChunk)
        }
        // After the check above, the last UnifiedMarkdown is always the final chunk.
        return message.chunks.last { it is ComposeChunk.UnifiedMarkdown } as ComposeChunk.UnifiedMarkdown
      }

      /**
       * True only when both the incoming chunk and the last inner chunk are markdown. An empty
       * unified block never merges.
       */
      private fun shouldMergeMarkdownChunks(unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown, chunk: ComposeChunk): Boolean =
        unifiedMarkdownChunk.chunks.isNotEmpty() &&
        unifiedMarkdownChunk.chunks.last() is ComposeChunk.Markdown &&
        chunk is ComposeChunk.Markdown

      /**
       * Decides whether two adjacent code pieces belong to one block. For example, null then
       * KOTLIN merges, and KOTLIN then JAVA does not.
       */
      private fun shouldMergeCodeChunks(unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown, chunk: ComposeChunk): Boolean {
        if (unifiedMarkdownChunk.chunks.isEmpty()) return false
        val previousChunk = unifiedMarkdownChunk.chunks.last()
        if (previousChunk !is ComposeChunk.Code || chunk !is ComposeChunk.Code) return false
        // A piece whose language is null or UNKNOWN is treated as compatible with any language.
        return if (isUnspecified(previousChunk.code.language) || isUnspecified(chunk.code.language)) {
          true // Defer to the other until the unspecified is resolved.
        } else {
          previousChunk.code.language == chunk.code.language
        }
      }

      /**
       * Treats null and UNKNOWN alike, so both count as an unspecified language.
       */
      private fun isUnspecified(language: StudioBotMimeType?) = language == null || language == StudioBotMimeType.UNKNOWN

      /**
       * Reparses the full concatenation instead of the new part alone, because markdown syntax can
       * span the boundary between pieces. The merged chunk keeps the first chunk's message ID,
       * takes the newer metadata and carries no actions.
       */
      private fun mergeMarkdownChunks(prev: ComposeChunk.Markdown, next: ComposeChunk.Markdown): ComposeChunk.Markdown {
        val combinedMarkdown = prev.rawMarkdown + next.rawMarkdown
        return ComposeChunk.Markdown(combinedMarkdown, markdownProcessor.processMarkdownDocument(combinedMarkdown), prev.messageId,
                                     next.metadata, emptyList())
      }

      /**
       * The merged chunk keeps all fields of prev, including its language and actions. Only the
       * code text and the fenced block are rebuilt from the joined text.
       */
      private fun mergeCodeChunks(prev: ComposeChunk.Code, next: ComposeChunk.Code): ComposeChunk.Code {
        val combinedCode = prev.code.text + next.code.text
        return prev.copy(prev.code.copy(text = combinedCode),
                         MarkdownBlock.CodeBlock.FencedCodeBlock(combinedCode, prev.code.language?.let { MimeType(it.value) }))
      }

      /**
       * Launches parsing of the final inner chunk only when it is code. Parsing runs on
       * codeParsingDispatcher so it stays off the EDT and off the default pool.
       */
      private fun parseLastCodeChunkAndAddActionsIfNeeded(unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
                                                          scope: CoroutineScope,
                                                          edtDispatcher: CoroutineContext,
                                                          codeParsingDispatcher : CoroutineDispatcher,
                                                          projectProvider: ProjectProvider) {
        if (unifiedMarkdownChunk.chunks.isNotEmpty() && unifiedMarkdownChunk.chunks.last() is ComposeChunk.Code) {
          // Setting this JVM system property to "true" (case ignored) turns code actions off. If
          // the property is missing, toBoolean yields false.
          val propertyName = "studiobot.disable.code.actions.override"
          if (System.getProperty(propertyName).toBoolean()) {
            // disable code actions
            return
          }
          val index = unifiedMarkdownChunk.chunks.size - 1
          val codeChunk = unifiedMarkdownChunk.chunks[index] as ComposeChunk.Code
          val code = codeChunk.code
          // Zero-based position of this block among the code chunks only, whereas index counts all
          // inner chunks. For example, [Markdown, Code, Markdown, Code] gives currentChunkIndex 1
          // and index 3.
          val currentChunkIndex = unifiedMarkdownChunk.chunks.count { it is ComposeChunk.Code } - 1L
          scope.launch(codeParsingDispatcher) {
            parseLastCodeChunkInBackground(projectProvider, 
                                           this@ReceivingResponse, 
                                           code, 
                                           codeChunk, 
                                           scope, 
                                           edtDispatcher,
                                           currentChunkIndex,
                                           unifiedMarkdownChunk, 
                                           index)
          }
        }
      }

      /**
       * Swaps the message's unified chunk for a new instance that shares the same inner list, with
       * rebuilt raw text and parsed blocks. The metadata is taken from the last inner chunk, or
       * NONE if it has none.
       */
      private fun replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown, newMarkdown: String) {
        val metadata = unifiedMarkdownChunk.chunks.last().metadata ?: SmlMetadata.NONE
        val actions = if (unifiedMarkdownChunk.chunks.last() is ComposeChunk.Markdown) {
          (unifiedMarkdownChunk.chunks.last() as ComposeChunk.Markdown).actions
        } else {
          unifiedMarkdownChunk.actions
        }

        // Replacing the instance, rather than mutating it, is what makes the message list report a
        // change for the new raw text.
        message.replaceChunk(
          unifiedMarkdownChunk, ComposeChunk.UnifiedMarkdown(
            unifiedMarkdownChunk.chunks, newMarkdown, markdownProcessor.processMarkdownDocument(newMarkdown), message.id, metadata
          )
        )
      }

      /**
       * Only two cases can reach this point: an empty block or a block ending in code. Markdown
       * after markdown has already been merged in appendChunk.
       */
      private fun processNewMarkdownChunk(unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown, chunk: ComposeChunk.Markdown) {
        val lastChunk = unifiedMarkdownChunk.chunks.lastOrNull()
        when {
          lastChunk == null -> {
            val newMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.rawMarkdown
            unifiedMarkdownChunk.addChunk(chunk)
            replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, newMarkdown)
          }

          // Markdown after code first appends the closing text from codeBlockEndMarkdown, so the
          // open code block ends before the prose.
          lastChunk is ComposeChunk.Code -> {
            val newMarkdown = unifiedMarkdownChunk.rawMarkdown + codeBlockEndMarkdown(unifiedMarkdownChunk.rawMarkdown) + chunk.rawMarkdown
            unifiedMarkdownChunk.addChunk(chunk)
            replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, newMarkdown)
          }
        }
      }

      /**
       * Starts a new code block after prose or in an empty block. Code after code gets here only
       * when both languages are specified and different.
       */
      private fun processNewCodeChunk(unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown, chunk: ComposeChunk.Code) {
        val lastChunk = unifiedMarkdownChunk.chunks.lastOrNull()
        when {
          // The opening text depends on the chunk and on the raw text so far.
          lastChunk == null || lastChunk is ComposeChunk.Markdown -> {
            val newMarkdown = unifiedMarkdownChunk.rawMarkdown + codeBlockStartMarkdown(chunk, unifiedMarkdownChunk.rawMarkdown) + chunk.code.text
            unifiedMarkdownChunk.addChunk(chunk)
            replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, newMarkdown)
          }

          lastChunk is ComposeChunk.Code -> {
            // Because compatible languages were already merged, this check holds whenever this
            // branch runs. The old block is closed before the new one opens.
            if (lastChunk.code.language != chunk.code.language) {
              val newMarkdown = unifiedMarkdownChunk.rawMarkdown + codeBlockEndMarkdown(unifiedMarkdownChunk.rawMarkdown) + codeBlockStartMarkdown(chunk) + chunk.code.text
              unifiedMarkdownChunk.addChunk(chunk)
              replaceUnifiedMarkdownChunkWithNewMarkdown(unifiedMarkdownChunk, newMarkdown)
            }
          }
        }
      }

      /**
       * Rebuilds slot 0 of the verified list from the new raw text. A missing metadata value falls
       * back to NONE.
       */
      private fun updateVerifiedUnifiedMarkdownChunks(
        newMarkDown: String, unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown, metadata: SmlMetadata?) {
        val newUnifiedMarkDownChunk =
          ComposeChunk.UnifiedMarkdown(
            unifiedMarkdownChunk.chunks, newMarkDown, markdownProcessor.processMarkdownDocument(newMarkDown),
            unifiedMarkdownChunk.messageId, metadata ?: SmlMetadata.NONE, emptyList())
        // Replaces the element at index 0 so the list reports a change. The inner chunk list is
        // shared with the old instance.
        message.verifiedResponseChunks.set(0, newUnifiedMarkDownChunk)
      }
    }
  }

  /**
   * The private setter also updates _isBusy, so every change of state is reflected in
   * isBusyReceiving.
   */
  @VisibleForTesting
  var currentState: InterpreterState = InterpreterState.Idle
    private set(value) {
      field = value
      _isBusy.value = value !is InterpreterState.Idle
    } // This mostly serves for validation and bookkeeping purposes.

  /**
   * Each request uses two IDs in a row, one for the question and one for the response. For
   * example, the first request yields 0 and 1, and the next yields 2 and 3.
   */
  private var messageIdGenerator = AtomicLong(0)
  /**
   * Capacity 0 with SUSPEND makes this a rendezvous channel: each send waits until the collector
   * of newMessagesFlow takes the message. A message that cannot be delivered, for instance after
   * cancellation, is only logged.
   */
  private val messagesChannel = Channel<ComposeMessage>(
    capacity = 0,
    onBufferOverflow = BufferOverflow.SUSPEND,
    onUndeliveredElement = { logger.info("Dropping new message (no receivers): $it") },
  )

  /**
   * Jobs from appendChunk. They are added from the event handler and joined and cleared at message
   * completion, so the list is synchronized.
   */
  private val appendChunkJobs = Collections.synchronizedList(mutableListOf<Job>())

  /**
   * A flow made by consumeAsFlow can be collected only once. When that collection ends, the
   * channel is cancelled, which makes isCollecting false.
   */
  override val newMessagesFlow: Flow<ComposeMessage> = messagesChannel.consumeAsFlow()

  /**
   * Becomes false once the channel is closed or cancelled, either by dispose or by the end of the
   * flow's collection.
   */
  @get:VisibleForTesting
  val isCollecting get() = !messagesChannel.isClosedForSend

  /**
   * Events other than requests, message ends and response chunks are ignored.
   */
  override suspend fun onConversationEvent(event: SmlConversation, projectProvider: ProjectProvider) {
    when (event) {
      is SmlConversation.Request -> onRequestEvent(event, projectProvider)
      is SmlConversation.EndOfMessage -> onCompleteMessage(projectProvider, event)
      is SmlConversation.ResponseChunk -> onReceiveResponseChunk(event, projectProvider)
      else -> {}
    }
  }

  private suspend fun onRequestEvent(request: SmlConversation.Request, projectProvider: ProjectProvider) {
    // When we receive a request event, we expect that the conversation state is *not* receiving a response.
    // In some rare circumstances the conversation state might be incorrect:
    // if this event happens when we're not expecting it, we forcefully complete the previous message.
    // Message IDs are always incremented so that they stay sequential even in those edge cases.

    if (currentState is InterpreterState.ReceivingResponse) {
      logger.error("Received a user query event before the end of the previous message: $request")
      logger.warn("State was $currentState, forcefully terminating previous message")
      onCompleteMessage(projectProvider)
    }

    // The question takes the next ID, and the response created below takes the one after it.
    val messageId = messageIdGenerator.getAndIncrement()
    // Markdown requests are wrapped in a UnifiedMarkdown with a single Markdown chunk, so they
    // render like bot text. Plain requests keep their attachments and inline reference ranges in a
    // Text chunk.
    val chunk = if (request.isMarkdown) {
      val markdownBlocks = markdownProcessor.processMarkdownDocument(request.text)
      ComposeChunk.UnifiedMarkdown(mutableStateListOf(
        ComposeChunk.Markdown(request.text, markdownBlocks, messageId, SmlMetadata.NONE)
      ), request.text, markdownBlocks, messageId, SmlMetadata.NONE)
    } else {
      ComposeChunk.Text(request.text, request.attachments, request.inlineReferenceRanges, messageId, SmlMetadata.NONE)
    }
    // This send suspends until the UI collector receives the question, which keeps the question
    // ahead of the response in the timeline.
    messagesChannel.send(
      ComposeMessage.UserQuestion(
        messageId = messageId,
        chunks = listOf(chunk),
        userAvatar = userAvatarProvider(),
        imageAttachments = request.attachments.filterIsInstance<ImageAttachment>(),
        otherAttachments = request.attachments.filterNot { it is ImageAttachment }
      )
    )

    // The response exists before any chunk arrives, so the UI can show it at once and chunks have
    // a target.
    preemptivelyEmitMessageForResponse()
  }

  private suspend fun preemptivelyEmitMessageForResponse() {
    val messageId = messageIdGenerator.getAndIncrement()
    logger.info("User question sent, preemptively preparing response message with ID $messageId")

    // State is switched before the suspending send, so the response is already the append target
    // when the send returns.
    ComposeMessage.BotResponse(messageId).let {
      currentState = InterpreterState.ReceivingResponse(it, codeParser, markdownProcessor, edtDispatcher, codeParsingDispatcher)
      messagesChannel.send(it)
    }
  }

  /**
   * Routes each response chunk to the open bot response. Citation and file-usage chunks also
   * update fields of the message.
   */
  private suspend fun onReceiveResponseChunk(chunk: SmlConversation.ResponseChunk, projectProvider: ProjectProvider) {
    val interpreterState = currentState
    // Outside a response, only error chunks are still shown, as a standalone message. Every other
    // chunk is logged and dropped.
    if (interpreterState !is InterpreterState.ReceivingResponse) {
      if (chunk is SmlConversation.ErrorChunk) {
        onReceiveOneOffError(chunk, projectProvider)
      } else {
        logger.error("Dropping response chunk because we're not in the receiving state: $chunk")
      }
      return
    }

    val message = interpreterState.message
    logger.debug("[MSG ${message.id}] Appending chunk: ${chunk}")
    // Citations and file usage are handled separately because they also update lists or values on
    // the message itself.
    if (chunk is SmlConversation.CitationsChunk) {
      processCitationChunk(message, chunk, interpreterState, projectProvider)
    }
    else if (chunk is SmlConversation.FileUsageChunk) {
      processFileUsageChunk(message, chunk, interpreterState, projectProvider)
    }
    else if (chunk is SmlConversation.TextChunk && chunk.verified){
      processSmlChunkOrNull(chunk, message)?.let {
        interpreterState.appendVerifiedChunk(it)
        return
      }
    } else {
      // Only this path passes projectProvider, which tool calls replayed with a response need in
      // order to restore their handler.
      processSmlChunkOrNull(chunk, message, projectProvider)?.let {
        val job = interpreterState.appendChunk(it, scope, projectProvider)
        appendChunkJobs.add(job)
        return
      }
    }
  }

  /**
   * Stores the latest file usage on the message, replacing any earlier value, and also appends it
   * as a chunk.
   */
  fun processFileUsageChunk(message: ComposeMessage.BotResponse, chunk: SmlConversation.FileUsageChunk, interpreterState: InterpreterState.ReceivingResponse, projectProvider: ProjectProvider) {
    message.fileUsage.value = chunk.fileUsage
    processSmlChunkOrNull(chunk, message)?.let {
      val job = interpreterState.appendChunk(it, scope, projectProvider)
      appendChunkJobs.add(job)
    }
  }

  /**
   * Splits one citations event into web and non-web groups. Each group gets a Citations chunk of
   * its own, even when it is empty, so one event yields two chunks.
   */
  fun processCitationChunk(message: ComposeMessage.BotResponse,
                           chunk: SmlConversation.CitationsChunk,
                           interpreterState: InterpreterState.ReceivingResponse,
                           projectProvider: ProjectProvider) {
    // message.citations receives the citations unchanged, with their ranges, while the split lists
    // below hold cleared ranges.
    message.citations.addAll(chunk.citations)
    // Entries are deduplicated by source. For example, two web citations with the same URL but
    // different ranges collapse into the first.
    val webCitations = chunk.citations.filterIsInstance<Citation.Web>().map { transformCitation(it) }
      .distinctBy { citationContent(it) }
    val webCitationsChunk = chunk.copy(webCitations)
    message.webCitations.addAll(webCitationsChunk.citations)
    processSmlChunkOrNull(webCitationsChunk, message)?.let {
      val job = interpreterState.appendChunk(it, scope, projectProvider)
      appendChunkJobs.add(job)
    }
    // Every citation that is not a web citation, whether from a remote repository or a local file,
    // is grouped here.
    val promptCitations = chunk.citations.filter { it !is Citation.Web }.map { transformCitation(it) }.distinctBy { citationContent(it) }
    val promptCitationsChunk = chunk.copy(promptCitations)
    message.promptCitations.addAll(promptCitationsChunk.citations)
    processSmlChunkOrNull(promptCitationsChunk, message)?.let {
      val job = interpreterState.appendChunk(it, scope, projectProvider)
      appendChunkJobs.add(job)
    }
  }

  /**
   * Builds a complete one-chunk response for an error that arrives with no open response.
   */
  private suspend fun onReceiveOneOffError(chunk: SmlConversation.ErrorChunk, projectProvider: ProjectProvider) {
    // A one-off error arrives while no response is being received:
    // we emit an error message and terminate it as soon as possible.

    // First, create a new message based on the pre-emptive expectation
    preemptivelyEmitMessageForResponse()
    // Then, retrieve the current state and make sure everything is in order.
    val interpreterState = currentState as? InterpreterState.ReceivingResponse
    // preemptivelyEmitMessageForResponse sets the state before returning, so this branch only logs
    // if the state has been changed in between.
    if (interpreterState == null) {
      logger.error("Emitting error message failed, state is: $currentState")
      return
    }
    // Process the error, create an "error chunk" and add it to the message,
    // then immediately terminate the message.
    processSmlChunkOrNull(chunk, interpreterState.message)?.let {
      val job = interpreterState.appendChunk(it, scope, projectProvider)
      appendChunkJobs.add(job)
    }
    onCompleteMessage(projectProvider)
  }

  /**
   * Maps one conversation chunk to its UI chunk, or returns null for unknown kinds so callers skip
   * them. projectProvider is used only by tool calls replayed with a response.
   */
  private fun processSmlChunkOrNull(chunk: SmlConversation.ResponseChunk, message: ComposeMessage, projectProvider: ProjectProvider? = null): ComposeChunk? =
    when (chunk) {
      is SmlConversation.TextChunk -> ComposeChunk.Markdown(
        rawMarkdown = chunk.text,
        markdownBlocks = markdownProcessor.processMarkdownDocument(chunk.text),
        messageId = message.id,
        metadata = chunk.metadata,
        actions = emptyList(),
      )

      is SmlConversation.CodeChunk -> ComposeChunk.Code(
        code = chunk,
        markdownBlock = MarkdownBlock.CodeBlock.FencedCodeBlock(
          chunk.text.trimIndent(),
          chunk.language?.let { MimeType(it.value) }
        ),
        actions = chunk.availableCodeBlockActions.mapNotNull {
          // Actions for which toChunkAction returns null are dropped.
          it.toChunkAction(message, chunk, scope)
        },
        messageId = message.id,
        metadata = chunk.metadata,
      )

      is SmlConversation.BlockedCodeChunk -> ComposeChunk.BlockedCode(
        messageId = message.id,
        metadata = chunk.metadata
      )

      is SmlConversation.ErrorChunk -> ComposeChunk.Error(
        rawMarkdown = chunk.text,
        markdownBlocks = markdownProcessor.processMarkdownDocument(chunk.text),
        messageId = message.id,
        metadata = chunk.metadata,
        error = chunk.error,
        actions = chunk.actions
      )

      is SmlConversation.CitationsChunk -> ComposeChunk.Citations(message.id, chunk.metadata, chunk.citations)
      is SmlConversation.FileUsageChunk -> ComposeChunk.FileUsage(message.id, chunk.metadata, chunk.fileUsage)
      is SmlConversation.ToolCallChunk -> parseToolChunk(chunk.tool, chunk.args, null, message.id, chunk.metadata) { _, _ -> chunk.handler }
      is SmlConversation.ToolCallResponseChunk -> ComposeChunk.ToolCallResponse(chunk.response, message.id, chunk.metadata)
      is SmlConversation.ToolCallWithResponseChunk -> {
        // For a renderable tool, its controller is set up with the recorded result in a separate
        // coroutine on the collector's scope. The chunk is returned without waiting for it.
        if (chunk.tool is RenderableTool<*>) {
          scope.launch {
            setUpCompletedUi(chunk.tool as RenderableTool<Any>, chunk.args, chunk.response)
          }
        }
        // A call of an earlier turn shows with its recorded response, and runs nothing again.
        parseToolChunk(chunk.tool, chunk.args, chunk.response, message.id, chunk.metadata) { tool, args ->
          projectProvider?.project?.let { tool.restoreHandler(it, args, Response(status = chunk.response)) }
        }
      }

      else -> {
        // Returning null makes every caller skip the append, so an unknown chunk never reaches the
        // message.
        logger.error("[MSG ${message.id}] Cannot process chunk: $chunk")
        null
      }
    }


  /**
   * Builds typed arguments from the raw map once and passes them to the handler factory, so the
   * chunk and its handler use the same parsed instance.
   */
  private fun <Args : Any> parseToolChunk(tool: Tool<Args>, args: Map<String, @JvmSuppressWildcards Any?>, response: String?, messageId: Long, metadata: SmlMetadata,
                                          handler: (Tool<Args>, Args) -> ToolHandler?): ComposeChunk.ToolCall<Args> {
    val parsedArgs = parseArgs(tool, args)

    return ComposeChunk.ToolCall(
      tool = tool,
      args = args,
      parsedArgs = parsedArgs,
      response = response,
      messageId = messageId,
      metadata = metadata,
      toolHandler = handler(tool, parsedArgs)
    )
  }

  /**
   * The reflective result is cast to the tool's argument type, so a map that does not fit the
   * tool's argument class fails here.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <Args : Any> parseArgs(tool: Tool<Args>, args: Map<String, @JvmSuppressWildcards Any?>): Args =
    ReflectionUtil.instantiateArgs(tool.getArgKlass(), args) as Args

  /**
   * Parses the arguments again from the map and passes them with the recorded response to the
   * tool's controller.
   */
  @Suppress("UNCHECKED_CAST")
  private suspend fun <Args : Any> setUpCompletedUi(tool: RenderableTool<Args>, args: Map<String, @JvmSuppressWildcards Any?>, response: String) {
    val parsedArgs = ReflectionUtil.instantiateArgs((tool as Tool<Args>).getArgKlass(), args) as Args
    tool.controller.setUpCompletedUi(parsedArgs, response)
  }

  /**
   * Completion is reached from EndOfMessage, from a new request that arrives early, or from a
   * one-off error, and chunk is null in the last two cases.
   */
  private suspend fun onCompleteMessage(projectProvider: ProjectProvider, chunk: SmlConversation.EndOfMessage? = null) {
    // All appends must finish first, because the steps below read the final chunks and mark the
    // message done.
    appendChunkJobs.joinAll()
    appendChunkJobs.clear()

    val state = currentState
    if (state !is InterpreterState.ReceivingResponse) {
      logger.error("Received a message completion event while not receiving a message")
      currentState = InterpreterState.Idle
      return
    }

    // Code-block metadata is carried only by a real EndOfMessage event.
    chunk?.codeBlockMetadata?.let { state.message.codeBlockIntegrationMetadata.addAll(it) }

    val messageId = state.message.id
    logger.info("Message completion received for message $messageId")

    // Feedback is based on the metadata of the last chunk. If there is none, or it is NONE, no
    // feedback model is set.
    val metadata = state.message.chunks.lastOrNull()?.metadata

    if (metadata != null && metadata != SmlMetadata.NONE) {
      state.message.feedbackModel.value = MessageFeedbackModel.createInstance(metadata)
    }

    // Trailing actions become a final chunk. Joining this one job makes sure it is in place before
    // the message is marked complete.
    if (chunk != null && chunk.actions.isNotEmpty()) {
      val actionsChunk = ComposeChunk.Actions(messageId, chunk.metadata, chunk.actions)
      state.appendChunk(actionsChunk, scope, projectProvider).join()
    }

    // Parses the last code block and clears inProgress before the state returns to Idle.
    state.markCompleted(scope, projectProvider)
    currentState = InterpreterState.Idle
  }

  /**
   * Cancelling the channel ends delivery to the collector, and cancelling the scope stops pending
   * append, parsing and tool UI coroutines.
   */
  override fun dispose() {
    messagesChannel.cancel(CancellationException("Disposing..."))
    scope.cancel("Disposing")
  }

  /**
   * Key used to deduplicate citations: the URL for web citations (empty if missing), repository
   * URL plus file path for remote files, and the file path for local files.
   */
  private fun citationContent(citation: Citation): String {
    return when (citation) {
      is Citation.Web -> citation.url.orEmpty()
      is Citation.RemoteRepository -> citation.repositoryUrl + citation.filePath
      is Citation.LocalFile -> citation.filePath
    }
  }

  /**
   * Clears the text range of any citation kind, so the stored web and prompt lists keep the source
   * without its position in the answer.
   */
  private fun transformCitation(citation: Citation): Citation {
    return when (citation) {
      is Citation.Web -> citation.copy(range = TextRange.EMPTY_RANGE)
      is Citation.RemoteRepository -> citation.copy(range = TextRange.EMPTY_RANGE)
      is Citation.LocalFile -> citation.copy(range = TextRange.EMPTY_RANGE)
    }
  }
}
