/*
 * Builds model prompts and persists chat turns. The string-query entry point builds a Prompt from
 * the chat context, the buffered history and the query. If that is blocked by an
 * AiExcludeException, it emits an error and an end-of-message, then stops. The string-query and
 * Prompt entry points both end in a private overload that switches to ioDispatcher and hands
 * everything, including this instance, to converseAndPersistOnIo. Every conversation item is
 * emitted to conversationFlow first and then added to conversationBuffer. runHallucinationDetector
 * checks Kotlin code chunks from a response in a background progress task.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryReference
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.context.ChatContextProvider
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.extractAttachments
import com.android.studio.ml.util.convertAnActionToActionItem
import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.google.aiplugin.agents.Agent
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
@Suppress("SameParameterValue")
internal class BotModelImpl(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BotModel {
  internal val logger = Logger.getInstance(BotModelImpl::class.java)

  /**
   * History is the buffer's snapshot taken before this query is persisted. makePrompt appends the
   * query itself as the final user message, so it does not appear twice.
   */
  override suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
    attachments: List<Attachment>,
    inlineReferenceRanges: List<TextRange>,
    config: GenerationConfig?,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode,
  ) {
    // Only AiExcludeException is caught here; any other failure while building the prompt
    // propagates to the caller.
    val prompt =
      try {
        makePrompt(
          project,
          contextDrawerState,
          query,
          attachments,
          conversationBuffer.state.value,
        )
      } catch (e: AiExcludeException) {
        emitError(
          e,
          modelProvider,
          conversationFlow,
          conversationBuffer,
          project = project,
        )
        // No metadata exists yet, so the error is reported with SmlMetadata.NONE.
        reportChatError(null, e)
        // The end-of-message closes the turn even when emitError emitted nothing, and the method
        // returns without contacting the model.
        val endOfMessage = SmlConversation.EndOfMessage(SmlMetadata.NONE)
        conversationFlow.emit(endOfMessage)
        conversationBuffer.addEntry(endOfMessage)
        return
      }
    // Typed queries are always sent with isMarkdown = false.
    converseAndPersist(
      prompt,
      project,
      modelProvider,
      verifiedResponseHandler,
      attachments,
      displayText,
      inlineReferenceRanges,
      isMarkdown = false,
      config,
      conversationFlow,
      conversationBuffer,
      responseMode = responseMode,
    )
  }

  /**
   * Attachments are recovered from the prompt itself, and no inline reference ranges are passed.
   */
  override suspend fun converseAndPersist(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode,
    agent: Agent?,
  ) =
    converseAndPersist(
      prompt,
      project,
      modelProvider,
      verifiedResponseHandler,
      extractAttachments(prompt, project),
      displayText,
      listOf(),
      isMarkdown,
      config,
      conversationFlow,
      conversationBuffer,
      responseMode = responseMode,
      agent = agent,
    )

  /**
   * withContext suspends the caller until converseAndPersistOnIo finishes on ioDispatcher, which
   * is Dispatchers.IO unless the constructor is given another dispatcher.
   */
  private suspend fun converseAndPersist(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler?,
    attachments: List<Attachment>,
    displayText: String,
    inlineReferenceRanges: List<TextRange>,
    isMarkdown: Boolean,
    config: GenerationConfig?,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode,
    agent: Agent? = null,
  ) =
    withContext(ioDispatcher) {
      // The argument order here differs from this method's parameter order, so check it against
      // converseAndPersistOnIo when adding parameters.
      converseAndPersistOnIo(
        config,
        this@BotModelImpl,
        displayText,
        attachments,
        inlineReferenceRanges,
        isMarkdown,
        conversationFlow,
        conversationBuffer,
        project,
        responseMode,
        modelProvider,
        prompt,
        verifiedResponseHandler,
        agent,
      )
    }

  /**
   * isFirstChunk marks the first streamed chunk, and a null metadata is logged as
   * SmlMetadata.NONE.
   */
  internal fun reportChatResponseChunk(
    chunk: SmlConversation.ResponseChunk,
    metadata: SmlMetadata?,
    isFirstChunk: Boolean,
    elapsed: Duration,
  ) =
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.BotResponseChunk(chunk, isFirstChunk, metadata ?: SmlMetadata.NONE, elapsed)
    )

  /**
   * A missing time-to-first-token is logged as Duration.ZERO, for example for a response that
   * produced no chunk.
   */
  internal fun reportChatCompletion(
    metadata: SmlMetadata?,
    elapsed: Duration,
    timeToFirstToken: Duration?,
  ) =
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.BotResponse(
        metadata ?: SmlMetadata.NONE,
        elapsed,
        timeToFirstToken ?: Duration.ZERO,
      )
    )

  fun reportChatError(metadata: SmlMetadata?, t: Throwable) =
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotResponseError(metadata ?: SmlMetadata.NONE, t))

  /**
   * Converts the exception with the provider's error handler and emits one ErrorChunk carrying
   * clickable action items. It emits nothing when the handler returns null.
   */
  internal suspend fun emitError(
    e: Throwable,
    modelProvider: ModelProvider,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    project: Project,
  ) {
    val error = modelProvider.errorHandler.convertExceptionToModelError(e)
    val keys = error?.actions.orEmpty()
    // zip pairs keys with converted actions position by position and stops at the shorter list.
    // With 3 keys and 2 actions, only 2 action items are built.
    val errorActionItems =
      keys
        .zip(
          modelProvider.errorHandler.convertKeysToActions(
            error?.actions ?: emptyList()
          )
        )
        .map { (key, action) ->
          convertAnActionToActionItem(action, key, project)
        }
        .toList()

    if (error != null) {
      val errorChunk =
        SmlConversation.ErrorChunk(
          error,
          SmlMetadata.NONE,
          errorActionItems,
        )
      conversationFlow.emit(errorChunk)
      conversationBuffer.addEntry(errorChunk)
    }
  }

  /**
   * Adds query, chunk and endOfMessage to [conversationFlow] and [conversationBuffer]. Used for
   * messages that do not interact with the backend.
   */
  override suspend fun converseAndPersist(
    query: String,
    response: String,
    config: GenerationConfig?,
    responseChunkFactory: () -> SmlConversation.ResponseChunk,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
  ) {
    // Local replies follow a fixed order: request, response chunk, end-of-message. Each is emitted
    // to the flow and then buffered, and log lines cut each item's text to 250 characters.
    val request = SmlConversation.Request(query)
    logger.debug("Emitting user query into the flow... ${request.toString().take(250)}")
    conversationFlow.emit(request)
    conversationBuffer.addEntry(request)
    // The factory is invoked only after the request has been emitted and buffered.
    val localResponse = responseChunkFactory()
    logger.debug("Emitting local response into the flow... ${localResponse.toString().take(250)}")
    conversationFlow.emit(localResponse)
    conversationBuffer.addEntry(localResponse)
    val endOfMessage = SmlConversation.EndOfMessage(SmlMetadata.NONE, listOf(), null)
    logger.debug("Emitting EOM into the flow... $endOfMessage")
    conversationFlow.emit(endOfMessage)
    conversationBuffer.addEntry(endOfMessage)
  }

  /**
   * Returns at once if there are no Kotlin code chunks or if those chunks hold no fragments.
   */
  override fun runHallucinationDetector(
    project: Project,
    responseChunks: List<SmlConversation.ResponseChunk>,
  ) {
    val kotlinCodeBlock =
      responseChunks.filterIsInstance<SmlConversation.CodeChunk>().filter { it.language == MimeType.KOTLIN }

    if (kotlinCodeBlock.isEmpty()) {
      return
    }

    val fragments =
      kotlinCodeBlock.flatMap { codeChunk ->
        codeChunk.fragments
      }

    if (fragments.isEmpty()) return

    // partition keeps relative order, so [body A, imports B, body C] becomes [B, A, C]: imports
    // first, then everything else.
    val sortedFragments =
      fragments
        .partition { it.type == CodeFragmentType.IMPORTS }
        .let { (imports, others) -> imports + others }

    // Each Kotlin chunk is turned into text by combinedCodeBlockTransform and the results are
    // joined with newlines.
    val codeBlocks =
      kotlinCodeBlock.joinToString(separator = "\n", transform = combinedCodeBlockTransform)

    val task =
      HallucinationDetectorTask(
        project,
        sortedFragments,
        codeBlocks,
        responseChunks,
      )

    // The task runs asynchronously with a fresh indicator, so this method returns before detection
    // finishes.
    ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, ProgressIndicatorBase())
  }

  /** Builds the [Prompt] sent to the model from the chat context, the history and the query. */
  @VisibleForTesting
  suspend fun makePrompt(
    project: Project,
    contextDrawerState: ContextDrawerState?,
    query: String,
    attachments: List<Attachment>,
    history: List<SmlConversation>,
  ): Prompt {
    // The context drawer is used only if the Compose UI is active, context attachment is enabled
    // and a drawer state was given. Otherwise the project's ChatContextProvider supplies the
    // context.
    val activeChatContext =
      if (StudioBotFlags.isComposeToolWindowUiUsed && StudioBotFlags.isContextAttachmentEnabled() && contextDrawerState != null) {
        contextDrawerState.getGeminiContext()
      } else ChatContextProvider.getContext(project)
    // A missing settings service is a hard failure; the message records the class loader and
    // client for diagnosis.
    val settingsService =
      ApplicationManager.getApplication().getService(StudioBotAppSettings::class.java)
        ?: throw RuntimeException(
          "Cannot find service ${StudioBotAppSettings::class.java.name} (classloader=${
            StudioBotAppSettings::class.java.classLoader}, client=${ClientId.currentOrNull})"
        )
    // With context sharing off, check throws IllegalStateException if any context provider still
    // contributed a local file or a text attachment that used files.
    if (!settingsService.isContextSharingEnabled(project)) {
      check(
        activeChatContext.none { attachment ->
          attachment is LocalFileAttachment ||
            (attachment is Attachment.Text && attachment.filesUsed.isNotEmpty())
        }
      ) {
        "Files were attached by context providers despite context-sharing being disabled"
      }
    }

    // Collects response chunks from the history until the next Request or EndOfMessage passes them
    // to the prompt builder.
    val recentMessages = mutableListOf<SmlConversation>()

    // Adds context attached files to prompt
    val attachedFiles = getTextContextFiles(attachments, project)
    // The query-with-context metric is logged only when files are attached, with their count.
    if (attachedFiles.isNotEmpty()) {
      val metadata =
        ChatBotEvent.QueryBoxEventMetadata(
          QueryReference.Category.FILES.toString(),
          null,
          attachedFiles.size,
        )
      MetricsReporter.getInstance().logChatBotEvent(
        ChatBotEvent.QueryBoxEvent(
          ChatBotEvent.QueryBoxEventType.QUERY_WITH_CONTEXT_SUBMITTED,
          metadata,
        )
      )
    }

    // Text files and generic text go into the context message. Images travel with the current user
    // message instead.
    val textContext = activeChatContext.filterIsInstance<Attachment.TextFile>()
    val imageContext = activeChatContext.filterIsInstance<ImageAttachment>()
    val genericContext = activeChatContext.filterIsInstance<Attachment.Text>()
    // User attachments from the drawer count only when context attachment is enabled; a null
    // drawer state gives an empty list.
    val contextDrawerAttachments =
      if (StudioBotFlags.isContextAttachmentEnabled()) {
        contextDrawerState?.userAttachments?.let { places -> getTextContextFiles(places, project) }
          ?: emptyList()
      } else {
        listOf()
      }
    val promptBuilder = PromptBuilderImpl(project)
    // A context message is added only if at least one of the four lists is non-empty.
    if (
      genericContext.isNotEmpty() ||
        textContext.isNotEmpty() ||
        attachedFiles.isNotEmpty() ||
        contextDrawerAttachments.isNotEmpty()
    ) {
      promptBuilder.context(makePromptContext(textContext, genericContext, attachedFiles, contextDrawerAttachments))
    }

    // Each Request first flushes the chunks gathered since the last flush, then becomes a user
    // message built from its position in the history. ErrorChunk and other item types are skipped.
    for ((index, chunk) in history.withIndex()) {
      if (chunk is SmlConversation.Request) {
        promptBuilder.appendChunksFrom(recentMessages)
        promptBuilder.userMessage(historyMessage(chunk, history, index))
      } else if (chunk is SmlConversation.TextChunk) {
        // The Compose window streams text cut at word boundaries: its pieces are sent back as one text, as shown.
        val last = recentMessages.lastOrNull()
        // Verified text chunks never enter the prompt. Merging needs the previous gathered chunk
        // to be text, so "Hel" then "lo" become "Hello", but a CodeChunk between them keeps them
        // separate.
        if (!chunk.verified && last is SmlConversation.TextChunk && StudioBotFlags.isComposeToolWindowUiUsed) {
          recentMessages[recentMessages.lastIndex] = last.copy(text = last.text + chunk.text)
        } else if (!chunk.verified) {
          recentMessages.add(chunk)
        }
      } else if (chunk is SmlConversation.CodeChunk) {
        // Code chunks are included in addition to text chunks when providing a conversation
        // history.
        recentMessages.add(chunk)
      } else if (chunk is SmlConversation.EndOfMessage) {
        // End-of-message flushes the model's gathered reply for that turn.
        promptBuilder.appendChunksFrom(recentMessages)
      }
    }

    // The current query always comes last, together with its attachments and any image context.
    promptBuilder.userMessage(
      currentMessage(query, attachments, imageContext)
    )

    // The final check fails if any chunk used files, or the context message holds a file not
    // attached by the user, unless context sharing is allowed for the project. User-attached files
    // only pass the context-message test; files used by chunks always require sharing.
    val prompt = promptBuilder.build()
    // By now, we are required to have checked context sharing settings, if any file was used to
    // build the prompt in any way.
    check(
      !prompt.messages.any { promptMessage ->
        promptMessage.chunks.any { chunk ->
          chunk.filesUsed.isNotEmpty()
        } || (promptMessage is Prompt.ContextMessage && promptMessage.files.any { !it.attachedByUser })
      } ||
        ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    return prompt
  }

}
