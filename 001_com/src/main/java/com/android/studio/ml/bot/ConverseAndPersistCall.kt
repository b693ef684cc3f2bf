/*
 * Runs one chat turn. It publishes the user's query to the shared conversation flow and the
 * conversation buffer, hands text-file and folder attachments to the context drawer persister, and
 * sends the prompt either as plain chat generation or through an agent. The model's stream is
 * merged with an optional verified answer, and the merged chunks pass through timing, docstring
 * and error handlers before the collector republishes them. The handlers fill local sets and
 * references, which run reads after collection to emit citation, file-usage and end-of-message
 * entries. Each entry that run publishes itself is emitted to the flow first and then added to the
 * buffer.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.aida.docstringToCodeBlock
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.makeSmlConversationRequest
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.project.Project
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/** Sends [prompt] to the model of [modelProvider] and streams the answer into [conversationFlow] and [conversationBuffer]. */
internal suspend fun converseAndPersistOnIo(
  config: GenerationConfig?,
  botModel: BotModelImpl,
  displayText: String,
  attachments: List<Attachment>,
  inlineReferenceRanges: List<TextRange>,
  isMarkdown: Boolean,
  conversationFlow: MutableSharedFlow<SmlConversation>,
  conversationBuffer: ConversationBuffer,
  project: Project,
  responseMode: ResponseMode,
  modelProvider: ModelProvider,
  prompt: Prompt,
  verifiedResponseHandler: VerifiedResponseHandler?,
  agent: Agent? = null,
) = ConverseAndPersistCall(config, botModel, displayText, attachments, inlineReferenceRanges, isMarkdown, conversationFlow,
  conversationBuffer, project, responseMode, modelProvider, prompt, verifiedResponseHandler, agent).run()

/**
 * Holds every argument of one turn. converseAndPersistOnIo builds a fresh instance for each call
 * and runs it, so the per-turn state inside run is never shared between turns.
 */
internal class ConverseAndPersistCall(
  private val config: GenerationConfig?,
  private val botModel: BotModelImpl,
  private val displayText: String,
  private val attachments: List<Attachment>,
  private val inlineReferenceRanges: List<TextRange>,
  private val isMarkdown: Boolean,
  private val conversationFlow: MutableSharedFlow<SmlConversation>,
  private val conversationBuffer: ConversationBuffer,
  private val project: Project,
  private val responseMode: ResponseMode,
  private val modelProvider: ModelProvider,
  private val prompt: Prompt,
  private val verifiedResponseHandler: VerifiedResponseHandler?,
  private val agent: Agent? = null,
) {
  // Suspends until the whole response has been collected. A failure while building the stream
  // instead ends the turn early with an error and an empty end-of-message.
  suspend fun run() {
    val startTime = TimeSource.Monotonic.markNow()
    // A null config falls back to CHAT_GENERATION_CONFIG. This value only reaches the chat path
    // and the agent fallback, because the agent call itself is given a default RunConfig instead.
    val generationConfig = config ?: CHAT_GENERATION_CONFIG

    botModel.logger.debug("Emitting user query into the flow...")

    // The query is published before any model call, so the user's message appears even when
    // building the stream then fails.
    makeSmlConversationRequest(displayText, attachments, inlineReferenceRanges, isMarkdown)
      .also {
        conversationFlow.emit(it)
        conversationBuffer.addEntry(it)
      }

    // Text files and folders are filtered and passed in separate calls. An empty list skips its
    // call, and other attachment kinds are not handed to the persister here.
    attachments
      .filterIsInstance<Attachment.TextFile>()
      .takeIf { it.isNotEmpty() }
      ?.let { ContextDrawerPersister.getInstance().addAttachments(it) }

    attachments
      .filterIsInstance<Attachment.Folder>()
      .takeIf { it.isNotEmpty() }
      ?.let { ContextDrawerPersister.getInstance().addAttachments(it) }

    ContextDrawerPersister.getInstance().removeInvalidAttachments(project)

    botModel.logger.debug("Sending query to the model...")

    // Shared with the flow handlers below, which update them while the response streams in.
    val citations = linkedSetOf<Citation>()
    // Linked sets keep the first-seen order and drop duplicate entries; the code-block metadata is
    // turned into a list, in that order, for the end-of-message.
    val codeBlockMetadata = linkedSetOf<IntegrateCodeBlockMetadata>()
    // The per-chunk handler and the completion handler receive this same reference (as
    // totalGenerationStartTime), so a value set while chunks arrive is still visible at
    // completion.
    val timeToFirstToken = Ref.ObjectRef<Duration?>()
    val smlMetadata = Ref.ObjectRef<SmlMetadata?>()
    val actions = mutableListOf<ActionItem>()
    // Starts with an empty FileUsage rather than null, so the isEmpty check after collection needs
    // no null test.
    val fileUsage = Ref.ObjectRef<FileUsage>().apply { element = FileUsage() }

    val llmFlow: Flow<ResponseChunk> =
      try {
        val stream =
          when (responseMode) {
            ResponseMode.Chat -> modelProvider.model.generateContent(prompt, generationConfig)
            ResponseMode.Agent -> {
              // The given agent, else the registered one; without either, or with a null result
              // from run, this falls back to plain chat generation with the same prompt and config.
              (agent ?: Agent.getInstance())?.run(
                context = InvocationContext(project),
                model = modelProvider.model,
                prompt = prompt,
                runConfig = RunConfig()
              )
                ?: run {
                  botModel.logger.warn(
                    "Requested Agent Mode response, but Agent Mode is not available, falling back to conversational response."
                  )
                  modelProvider.model.generateContent(prompt, generationConfig)
                }
            }
          }
        // The per-item handler sees the raw stream before markdown chunking and buffering. Only
        // exceptions thrown while building the stream reach the catch below; errors raised once
        // collection starts go to ChatErrorHandler.
        ResponseChunkFlow(
          stream
            .onEach(
              LlmResponseOnEach(
                citations = citations,
                fileUsage = fileUsage,
                actions = actions,
                codeBlockMetadata = codeBlockMetadata
              )
            )
            .chunkMarkdown()
            .bufferMarkdown(),
          metadata = smlMetadata,
          userDisplayText = displayText
        )
      } catch (t: Throwable) {
        // The platform's control-flow signal, a cancellation, is no error of the turn: it goes on at once.
        if (t is ControlFlowException) throw t
        botModel.emitError(
          t,
          modelProvider,
          conversationFlow,
          conversationBuffer,
          project
        )
        botModel.reportChatError(smlMetadata.element, t)
        // This end-of-message with SmlMetadata.NONE closes the failed turn for listeners of the
        // flow and the buffer.
        SmlConversation.EndOfMessage(SmlMetadata.NONE)
          .also {
            conversationFlow.emit(it)
            conversationBuffer.addEntry(it)
          }
        // The failure is absorbed here and the turn ends early.
        return
      }

    botModel.logger.debug("Checking verified answers...")

    // Emits the verified answer for the query, if the handler has one.
    val verifiedAnswerFlow =
      flow<ResponseChunk> {
        verifiedResponseHandler
          ?.getReply(displayText)
          ?.let { reply ->
            Content.TextContent(
                text = reply,
                metadata = mapOf("IS_VERIFIED_RESPONSE" to true)
              )
              .toChunk(displayText)
          }
          ?.let { emit(it) }
      }

    val responseChunks = mutableListOf<ResponseChunk>()

    // merge collects both flows concurrently, so the verified chunk can come before, between or
    // after the model's chunks.
    merge(llmFlow, verifiedAnswerFlow)
      .onEach(
        MergedChunkOnEach(
          startTime = startTime,
          totalGenerationStartTime = timeToFirstToken,
          botModel = botModel,
          metadata = smlMetadata
        )
      )
      .onCompletion(
        MergedChunkOnCompletion(
          botModel = botModel,
          metadata = smlMetadata,
          startTime = startTime,
          totalGenerationStartTime = timeToFirstToken
        )
      )
      .docstringToCodeBlock()
      .catch(
        ChatErrorHandler(
          botModel = botModel,
          modelProvider = modelProvider,
          conversationFlow = conversationFlow,
          conversationBuffer = conversationBuffer,
          project = project
        )
      )
      .collect(
        ResponseChunkCollector(
          botModel = botModel,
          responseChunks = responseChunks,
          conversationFlow = conversationFlow,
          conversationBuffer = conversationBuffer
        )
      )

    // All chunks received.
    val finalConversationChunks = buildList {
      // Reads the shared sets only after collect returns, when the handlers have finished. A
      // metadata reference that was never set yields SmlMetadata.NONE.
      if (citations.isNotEmpty()) {
        add(SmlConversation.CitationsChunk(citations.toList(), smlMetadata.element ?: SmlMetadata.NONE))
      }

      if (!fileUsage.element.isEmpty()) {
        add(
          SmlConversation.FileUsageChunk(fileUsage.element, smlMetadata.element ?: SmlMetadata.NONE)
        )
      }
    }

    for (conversation in finalConversationChunks) {
      conversationFlow.emit(conversation)
      conversationBuffer.addEntry(conversation)
    }

    // The detector runs on the collected chunks before the end-of-message is emitted, so whatever
    // it does happens inside the turn.
    if (StudioBotFlags.isHallucinationDetectorEnabled()) {
      botModel.runHallucinationDetector(project, responseChunks)
    }
    // The end-of-message is built from the chunks the collector gathered, the actions the per-item
    // handler recorded, and the deduplicated code-block metadata, and it is published last.
    val endOfMessage =
      createEndOfMessage(responseChunks, actions, codeBlockMetadata.toList())
    conversationFlow.emit(endOfMessage)
    conversationBuffer.addEntry(endOfMessage)
  }
}
