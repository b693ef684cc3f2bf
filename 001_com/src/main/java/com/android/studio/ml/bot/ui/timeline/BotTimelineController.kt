/*
 * Drives the chat timeline. It turns typed queries, external query requests, model issues and
 * settings changes into bot-model calls or view commands. Queries go to the bot model together
 * with conversationFlow, and a single listener turns that flow's SmlConversation events into
 * messages and chunks on the view. The listener first replays the stored chat history inside a
 * batch update and holds live events until the replay is done. A queue of visible message ids caps
 * the timeline at MAX_VISIBLE_MESSAGES_COUNT messages by removing the oldest.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.Message
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.QueryAttachmentPreparer
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.ui.AvatarType
import com.android.studio.ml.bot.verified.LocalVerifiedResponseHandler
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.studio.ml.bot.parse.isJava
import com.android.studio.ml.bot.parse.isKotlin
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.ide.BrowserUtil
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionEventCompat
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.cancelOnDispose
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The amount of visible messages that we'll render at a given time. */
const val MAX_VISIBLE_MESSAGES_COUNT = 16

/**
 * Builds a synthetic event for invoking an action outside any toolbar or menu, with no input event
 * and an empty data context.
 */
private fun getActionEvent(action: AnAction): AnActionEvent =
  AnActionEventCompat.createFromAnAction(action, null, "", DataContext.EMPTY_CONTEXT)

/**
 * Merge actions are offered only for Java or Kotlin code. For any other language the null result
 * makes mapNotNull in createResponseChunkOrNull drop both merge variants.
 */
fun getCodeMergerIfShouldShowMergeAction(chunk: SmlConversation.CodeChunk): JvmCodeMerger? =
  if (chunk.language.isJava() || chunk.language.isKotlin()) {
    JvmCodeMerger.getInstance()
  } else {
    null
  }

/**
 * Runs a privacy notice's own dismiss action when its banner is dismissed. The cast holds because
 * this class is only built in the PrivacyNotice branch of bannerFromLicenseIssue.
 */
private class DismissPrivacyNotice(val issue: ModelIssue) : () -> Unit {
  override fun invoke() {
    (issue as ModelIssue.PrivacyNotice).onDismiss.actionPerformed(getActionEvent(issue.onDismiss))
  }
}

/**
 * One controller serves one timeline view, and every flow collection it starts runs on scope.
 * External requests are deduplicated by timestamp, so requests re-emitted in a row with timestamps
 * 5, 5, 7 are sent only for 5 and 7.
 */
internal class BotTimelineController(
  private val project: Project,
  parentDisposable: Disposable,
  private val scope: CoroutineScope,
  private val settings: StudioBotAppSettings,
  private val queryAttachmentPreparer: QueryAttachmentPreparer,
  ioDispatcher: CoroutineContext = Dispatchers.IO,
  private val defaultDispatcher: CoroutineContext = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val botModel: BotModel = service(),
  val view: BotTimelineView = BotTimelineView.create(project, parentDisposable, settings),
  private val conversationFlow: MutableSharedFlow<SmlConversation> = MutableSharedFlow(),
  private val historyManager: HistoryManager = service()
) {
  companion object {
    const val PROMPT_HISTORY_SIZE = 8
  }

  private val logger = Logger.getInstance(BotTimelineController::class.java)

  /**
   * Turns the Markdown of text and error chunks into the HTML the view renders; the raw Markdown
   * is kept alongside.
   */
  private val converter = MarkdownConverter()

  /**
   * Re-parses each streamed code chunk in processResponseChunk to work out which code block
   * actions it gets.
   */
  private val codeParser: BotCodeParser = BotCodeParserImpl()

  /**
   * Shared by user questions and bot responses and starting at 0. A request and its reply
   * therefore get consecutive ids such as 4 and 5. The listener's -1 marker lies below any id from
   * here.
   */
  private val messageIdGenerator = AtomicLong()

  /** Queue of messages displayed by the view. Used to clear old ones if needed. */
  private val visibleMessageIds: Queue<Long> = LinkedList()

  private val verifiedResponseHandler = LocalVerifiedResponseHandler(project)

  /**
   * True before the first message, and again after a chat history clear has emptied the queue.
   */
  val isTimelineEmpty: Boolean
    get() = visibleMessageIds.isEmpty()

  init {
    // Process queries submitted from the UI.
    scope.launch(defaultDispatcher) {
      // collect handles one query at a time: the next submission waits until sendUserMessageToBot
      // returns.
      view.onUserQuerySubmit.collect { query -> sendUserMessageToBot(query) }
    }
    // The history and event listener runs on the IO dispatcher. Unlike the other collections,
    // which end only with scope, it is also cancelled when parentDisposable is disposed.
    scope
      .launch(ioDispatcher) { listenToConversationEvents() }
      .cancelOnDispose(parentDisposable)

    // Clear the timeline when the chat history is cleared.
    historyManager.historyCleared
      .filter { it == ResponseMode.Chat }
      .onEach {
        // flowOn below moves this onEach onto the EDT. The ids are cleared as well, so
        // isTimelineEmpty turns true and later purges do not remove messages the view has already
        // dropped.
        logger.debug("Clearing history (visible messages count: ${visibleMessageIds.size})")
        view.sendCommand(TimelineUiCommand.ClearMessages)
        visibleMessageIds.clear()
      }
      .flowOn(edtDispatcher)
      .launchIn(scope)

    // Forward external query requests to the model.
    project
      .service<BotToolWindowService>()
      .sendQueryRequests
      .filterNotNull()
      .distinctUntilChangedBy { it.timestamp }
      .onEach { request ->
        sendExternalMessageToBot(
          request.prompt,
          request.displayText,
          request.timestamp,
          request.config,
          request.isMarkdown
        )
      }
      .flowOn(edtDispatcher)
      .launchIn(scope)

    ModelProvider.activeModelProvider().modelIssueFlow
      .onEach { issue ->
        val banner: TimelineBanner? = bannerFromLicenseIssue(issue)
        // Privacy notices go to the bottom banner slot and licensing issues to the top one, while
        // None hides both. The non-null assertions hold because bannerFromLicenseIssue returns a
        // banner for those two kinds and null only for None.
        when (issue) {
          is ModelIssue.None -> {
            view.sendCommand(TimelineUiCommand.HideBanners)
          }
          is ModelIssue.PrivacyNotice -> {
            view.sendCommand(TimelineUiCommand.ShowBottomBanner(banner!!))
          }
          is ModelIssue.LicensingIssue -> {
            view.sendCommand(TimelineUiCommand.ShowTopBanner(banner!!))
          }
        }
      }
      .flowOn(edtDispatcher)
      .launchIn(scope)

    StudioBotSettingsNotificationService.getInstance().addListener(parentDisposable) {
      // Every settings notification re-reads the provider state. Only Ready enables the bot UI,
      // and any other state disables it.
      val shouldBeEnabled = ModelProvider.activeModelProvider().state is ModelProvider.State.Ready
      if (shouldBeEnabled) {
        view.sendCommand(TimelineUiCommand.EnableStudioBotUiInteractive)
      } else {
        view.sendCommand(TimelineUiCommand.DisableStudioBotUiInteractive)
      }
    }

    // The attachment preparer is disposed with the parent disposable rather than with this
    // controller's scope.
    Disposer.register(parentDisposable, queryAttachmentPreparer)
  }

  /**
   * Sends a prompt built elsewhere and shows correspondingTextInput in the timeline. The reply is
   * rendered from conversationFlow like any other conversation event.
   */
  private suspend fun sendExternalMessageToBot(
    prompt: Prompt,
    correspondingTextInput: String,
    requestTimestamp: Long,
    config: GenerationConfig?,
    isMarkdown: Boolean
  ) {
    // This joined text is built only for logging; the model receives the Prompt itself.
    val fullQueryText = prompt.messages.joinToString("\n") { message -> message.queryString() }
    // Logs the raw query as well when it differs from the displayed text.
    logger.debug(
      buildString {
        append("Received send query request at $requestTimestamp:").append('\n')
        // Only the first 250 characters of the display text are logged.
        append(correspondingTextInput.take(250))
        if (fullQueryText != correspondingTextInput) {
          append('\n')
          append("Raw query:").append('\n')
          append(fullQueryText)
        }
      }
    )
    // History stores the display text, not the raw prompt, and no attachments for external
    // requests.
    settings.saveQueryInHistory(correspondingTextInput, emptyList())

    return botModel.converseAndPersist(
      prompt = prompt,
      project = project,
      modelProvider = ModelProvider.activeModelProvider(),
      displayText = correspondingTextInput,
      config = config,
      isMarkdown = isMarkdown,
      conversationFlow = conversationFlow,
      conversationBuffer = historyManager.getBuffer(ResponseMode.Chat),
      responseMode = ResponseMode.Chat
    )
  }

  /**
   * Runs a typed query through the local command interpreter first and reaches the model only when
   * the interpreter asks for it. The query is saved in history on every path except full
   * consumption by the interpreter.
   */
  private suspend fun sendUserMessageToBot(botTimelineQuery: BotTimelineQuery) {
    val query = botTimelineQuery.query
    val trimmedQuery = query.trimEnd()
    logger.debug("Trying to process user query as local command...")

    // The interpreter runs before this query is saved, so the history list it receives does not
    // yet contain the current query.
    val localResult = processLocalCommand(trimmedQuery)
    // NullOutput means the command left nothing to show, so nothing is stored or sent.
    if (localResult == InterpreterResult.NullOutput) {
      logger.info("Query fully consumed as local command: $query")
      return
    }
    logger.debug("Query not fully consumed yet. Result: $localResult")

    val processedQuery = localResult.processedQuery
    settings.saveQueryInHistory(processedQuery, emptyList())

    when (localResult) {
      is InterpreterResult.AskModel -> {
        // The model gets processedQuery, which the interpreter may have rewritten. The timeline
        // shows the typed text without trailing whitespace.
        val prompt = query.trimEnd()
        val activeModel = ModelProvider.activeModelProvider()
        val verifiedResponseMatcher = verifiedResponseHandler
        val attachments = botTimelineQuery.attachments
        return botModel.converseAndPersist(
          query = processedQuery,
          displayText = prompt,
          project = project,
          contextDrawerState = null,
          modelProvider = activeModel,
          verifiedResponseHandler = verifiedResponseMatcher,
          attachments = queryAttachmentPreparer.prepareForUpload(attachments),
          conversationFlow = conversationFlow,
          conversationBuffer = historyManager.getBuffer(ResponseMode.Chat),
          responseMode = ResponseMode.Chat
        )
      }
      is InterpreterResult.LocallyExecuted -> {
        val response = localResult.response
        // A blank local response persists nothing, although the query is already in history.
        if (response.isNotBlank()) {
          // The double braces make each branch yield a lambda. A status without a severity becomes
          // a plain text reply; any other status becomes an error chunk carrying that severity.
          val conversationFactory =
            when (val severity = localResult.status.toSeverity()) {
              null -> { { SmlConversation.TextChunk(text = response) } }
              else -> { { SmlConversation.ErrorChunk(ModelError.SlashCommandError(response, severity), SmlMetadata.NONE) } }
            }
          logger.debug("Locally executed:\n$query")
          return botModel.converseAndPersist(
            query = processedQuery,
            response = response,
            responseChunkFactory = conversationFactory,
            conversationFlow = conversationFlow,
            conversationBuffer = historyManager.getBuffer(ResponseMode.Chat)
          )
        }
        return
      }
      else -> error("Unhandled local result: $localResult")
    }
  }

  /**
   * Local commands get the project, the text of past queries and the EDT dispatcher.
   */
  private suspend fun processLocalCommand(prompt: String): InterpreterResult {
    return CommandInterpreter.getInstance()
      .execute(prompt, Environment(project, settings.queryHistory.map { it.query }, edtDispatcher))
  }

  /**
   * Turns conversation events into timeline updates. Stored history is replayed first, then
   * buffered live events are processed in order. The local variables form a small state machine
   * for the currently open bot response, shared by history and live events.
   */
  private suspend fun listenToConversationEvents() {
    // -1 means no bot response is open. A Request or an unexpected ResponseChunk opens one, and
    // EndOfMessage closes it.
    var messageId = -1L
    var lastMessageMetadata: SmlMetadata? = null
    var isReceivingMessage = false
    val isLoadingHistory = MutableStateFlow(true)
    // Set by any ErrorChunk in the open response. While set, it suppresses the feedback controls
    // for that response.
    var hasError = false

    // Opens an empty bot response with a progress indicator; later chunks are appended to it by
    // messageId.
    fun displayResponseAndSetId() {
      // From now on, the view shows that a response is being received.
      isReceivingMessage = true
      val botResponse = createBotResponse()
      messageId = botResponse.id
      displayMessage(botResponse)
      view.sendCommand(TimelineUiCommand.ToggleProgressOnMessage(messageId, isInProgress = true))
    }

    suspend fun processModelEvent(entry: SmlConversation) {
      logger.debug("Received " + (if (isLoadingHistory.value) "history" else "model") + " event: $entry")
      // Branch order matters. EndOfMessage is also a ResponseChunk, so it must be matched first,
      // or it would be rendered as a chunk and never close the response.
      when (entry) {
        is SmlConversation.Request -> {
          val userQuestionMessage = createUserQuestionMessageFrom(entry)
          displayMessage(userQuestionMessage)
          // The response opens right away, so progress shows before the first chunk arrives.
          displayResponseAndSetId()
          // The view stays busy while history is loading or a response is open.
          view.isBusy = isLoadingHistory.value || isReceivingMessage
        }
        is SmlConversation.EndOfMessage -> {
          // An EndOfMessage with no open response, such as a repeated one, is ignored.
          if (messageId == -1L) return
          view.sendCommand(TimelineUiCommand.ToggleProgressOnMessage(messageId, isInProgress = false))

          // End-of-message actions are displayed from the EDT.
          withContext(edtDispatcher) { processEndOfMessage(entry, messageId) }
          // Feedback is attached only when some chunk supplied metadata and none was an error. All
          // state is then reset, so the next event starts fresh.
          lastMessageMetadata?.let {
            val metadata = MessageFeedbackModel.createInstance(it)
            if (!hasError) {
              view.sendCommand(
                TimelineUiCommand.ShowFeedbackOnMessage(
                  messageId = messageId,
                  feedbackModel = metadata
                )
              )
            }
          }
          isReceivingMessage = false
          messageId = -1L
          lastMessageMetadata = null
          hasError = false
          view.isBusy = isLoadingHistory.value || isReceivingMessage
        }
        is SmlConversation.ResponseChunk -> {
          // A chunk that arrives with no open response, for example after an EndOfMessage without
          // a new Request, opens a response of its own.
          if (messageId == -1L) {
            displayResponseAndSetId()
          }
          processResponseChunk(entry, messageId)
          // Once an error chunk is seen, the flag stays set until EndOfMessage. The metadata of
          // the last chunk wins.
          hasError = hasError || (entry is SmlConversation.ErrorChunk)
          lastMessageMetadata = entry.metadata
          view.isBusy = isLoadingHistory.value || isReceivingMessage
        }
        else -> {
          // Other event types change nothing but the busy state.
          view.isBusy = isLoadingHistory.value || isReceivingMessage
        }
      }
    }

    // Live events wait, in order, until isLoadingHistory is false; none is dropped.
    conversationFlow
      .onEach { event ->
        logger.debug("Conversation event: ${event.toString().take(250)}")
      }
      .buffer()
      .onEach { isLoadingHistory.first { !it } }
      .onEach { entry -> processModelEvent(entry) }
      .flowOn(defaultDispatcher)
      .launchIn(scope)

    // Collection started above before history is read, so live events emitted meanwhile queue
    // behind the wait. History entries are processed directly on this coroutine.
    logger.debug("Loading conversation history...")
    view.sendCommand(TimelineUiCommand.StartBatchUpdate)
    historyManager.getHistory(ResponseMode.Chat).forEach { conversationEntry ->
      processModelEvent(conversationEntry)
    }
    // Live events are released only after the last history entry has been rendered.
    isLoadingHistory.emit(false)
    view.sendCommand(TimelineUiCommand.EndBatchUpdate)
    // Busy is set to false here regardless of isReceivingMessage; the next event recomputes it.
    view.isBusy = false
    logger.debug("Conversation history loaded, start accepting fresh queries")
  }

  /**
   * Shows the end-of-message actions chunk, if there is one; it is called on the EDT.
   */
  private fun processEndOfMessage(
    entry: SmlConversation.EndOfMessage,
    messageId: Long
  ) {
    createResponseChunkOrNull(entry, messageId)?.let { messageChunk ->
      displayMessageChunk(messageChunk)
    }
  }
  /**
   * Maps one conversation chunk to the view's chunk for message messageId. It returns null for
   * kinds with nothing to render, such as an EndOfMessage without topics or name suggestions.
   */
  private fun createResponseChunkOrNull(
    chunk: SmlConversation.ResponseChunk,
    messageId: Long
  ): MessageChunk? {
    return when (chunk) {
      is SmlConversation.TextChunk -> {
        MessageChunk.TextMessageChunk(
          text = converter.mdToHtml(chunk.text),
          rawText = chunk.text,
          messageId = messageId,
          metadata = chunk.metadata,
          verified = chunk.verified,
          citations = emptyList(),
        )
      }
      is SmlConversation.CodeChunk -> {
        // Code is dedented with trimIndent, and each available action becomes a ChunkAction.
        // Actions turned off by a flag or unsupported for the language map to null and are dropped
        // by mapNotNull.
        val codeMessageChunk =
          MessageChunk.CodeMessageChunk(
            code = chunk.copy(text = chunk.text.trimIndent()),
            actions =
              chunk.actions.mapNotNull {
                when (it) {
                  CodeBlockAction.APPLY_CHANGES ->
                    if (StudioBotFlags.isApplyChangesActionEnabled()) ChunkAction.ApplyChanges(chunk, scope) else null
                  CodeBlockAction.ACCEPT_CHANGES ->
                    if (StudioBotFlags.isAcceptChangesActionEnabled()) ChunkAction.AcceptChanges(chunk, scope) else null
                  // Insert and new-file actions get a lambda, so citations for this code are
                  // fetched from the view through it instead of being computed here.
                  CodeBlockAction.INSERT_AT_CURSOR -> ChunkAction.InsertAtCursor(chunk, scope) { view.getCitationsForCode(messageId, chunk.text) }
                  CodeBlockAction.NEW_FILE -> ChunkAction.InsertIntoNewFile(chunk, scope) { view.getCitationsForCode(messageId, chunk.text) }
                  CodeBlockAction.SCRATCH_FILE -> ChunkAction.ScratchFile(chunk, scope)
                  CodeBlockAction.INSERT_MANIFEST -> ChunkAction.InsertManifest(chunk)
                  CodeBlockAction.INSERT_RESOURCES -> ChunkAction.InsertResources(chunk)
                  CodeBlockAction.ADD_DEPENDENCIES -> ChunkAction.InsertDependencies(chunk)
                  CodeBlockAction.MERGE_SUGGESTION ->
                    getCodeMergerIfShouldShowMergeAction(chunk)?.let { ChunkAction.MergeSuggestion(chunk, it) }
                  CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY ->
                    getCodeMergerIfShouldShowMergeAction(chunk)?.let { ChunkAction.MergeSuggestion(chunk, it, docsOnly = true) }
                }
              },
            messageId = messageId,
            metadata = chunk.metadata
          )
        codeMessageChunk
      }
      is SmlConversation.EndOfMessage -> {
        // Each topic becomes a browse action, and name suggestions, when present, add one insert
        // action.
        val chunkActions = buildList<ChunkAction> {
          chunk.topics.forEach {
            add(ChunkAction.BrowseTopicAction(it.topic, it.url, chunk))
          }
          chunk.nameSuggestions?.let { add(ChunkAction.InsertNameSuggestions(chunk)) }
        }

        // Only keep the chunk if it has actions.
        MessageChunk.ActionsMessageChunk(
          messageId = messageId,
          metadata = chunk.metadata,
          actions = chunkActions
        ).takeIf { it.actions.isNotEmpty() }
      }
      is SmlConversation.ErrorChunk -> {
        MessageChunk.ErrorMessageChunk(
          text = converter.mdToHtml(chunk.text),
          rawText = chunk.text,
          messageId = messageId,
          metadata = chunk.metadata,
          error = chunk.error,
        )
      }
      is SmlConversation.CitationsChunk -> {
        MessageChunk.CitationsMessageChunk(
          messageId = messageId,
          metadata = chunk.metadata,
          citations = chunk.citations,
        )
      }
      is SmlConversation.BlockedCodeChunk -> {
        MessageChunk.BlockedCodeMessageChunk(
          messageId = messageId,
          metadata = chunk.metadata,
        )
      }
      else -> null
    }
  }

  /**
   * Merges the parsed chunk's actions into the entry's, keeping the entry's first and removing
   * duplicates. For example, entry actions NEW_FILE and parsed actions INSERT_AT_CURSOR, NEW_FILE
   * give NEW_FILE, INSERT_AT_CURSOR.
   */
  private fun processResponseChunk(
    entry: SmlConversation.ResponseChunk,
    messageId: Long
  ) {
    try {
      // The model's code blocks come without actions; parsing adds those their language offers.
      val chunk = if (entry !is SmlConversation.CodeChunk) entry
        else codeParser.parseCode(entry.text, entry.language?.value, project, entry.metadata).let { it.copy(availableCodeBlockActions = (entry.actions + it.actions).distinct()) }
      createResponseChunkOrNull(chunk, messageId)?.let { messageChunk ->
        displayMessageChunk(messageChunk)
      }
    } catch (e: IndexNotReadyException) {
      // If the index is not ready, the exception is logged and this chunk is not shown; other
      // exceptions propagate.
      logger.error(e)
    }
  }

  /**
   * Every HTML chunk produced from the request shares one message id and keeps the full request
   * text as rawText.
   */
  private fun createUserQuestionMessageFrom(request: SmlConversation.Request): Message {
    val id = messageIdGenerator.getAndIncrement()
    return Message.UserQuestion(
      chunks =
        UserQueryProcessor.parseToHtml(request.text).map {
          MessageChunk.TextMessageChunk(it, rawText = request.text, messageId = id)
        },
      id = id,
      avatar = AvatarType.User,
      attachments = request.attachments,
    )
  }

  /**
   * Starts empty; chunks and citations reach it later through view commands keyed by its id.
   */
  private fun createBotResponse(): Message {
    val id = messageIdGenerator.getAndIncrement()
    return Message.BotResponse(
      chunks = emptyList(),
      avatar = AvatarType.Bot,
      id = id,
      actions = emptyList(),
      citations = mutableSetOf(),
    )
  }

  private fun displayMessage(message: Message) {
    visibleMessageIds.offer(message.id)
    // Purging runs before the append. With 16 ids queued, a 17th pushes out the oldest, so the
    // tracked count is back at 16 when the new message is added.
    purgeOlderEntriesIfNeeded()
    when (message) {
      is Message.BotResponse -> {
        logger.info("New bot response #${message.id} (${message.chunks.size} chunks)\n${message.chunks}")
        // A bot response is appended empty and its chunks are sent one by one, so each goes
        // through displayMessageChunk's special cases.
        view.sendCommand(TimelineUiCommand.AppendMessage(message.copy(chunks = emptyList())))
        message.chunks.forEach { displayMessageChunk(chunk = it) }
      }
      else -> {
        logger.info("New user query #${message.id} (${message.chunks.size} chunks)\n${message.chunks}")
        view.sendCommand(TimelineUiCommand.AppendMessage(message))
      }
    }
  }

  private fun displayMessageChunk(chunk: MessageChunk) {
    val id = chunk.messageId
    logger.trace("Appending chunk to $id: $chunk")
    // The first match wins. A Geolock error becomes a dedicated view command instead of being
    // appended, empty citation lists are dropped, and verified text uses its own command.
    when {
      chunk is MessageChunk.ErrorMessageChunk && chunk.error == ModelError.Geolock -> {
        view.sendCommand(TimelineUiCommand.DisplayGeolockError)
      }
      chunk is MessageChunk.CitationsMessageChunk -> {
        if (chunk.citations.isNotEmpty()) {
          view.sendCommand(TimelineUiCommand.AppendCitationsToMessage(id, chunk.citations))
        }
      }
      chunk is MessageChunk.TextMessageChunk && chunk.verified -> {
        view.sendCommand(TimelineUiCommand.AppendVerifiedChunkToMessage(id, chunk))
      }
      else -> {
        view.sendCommand(TimelineUiCommand.AppendChunkToMessage(id, chunk))
      }
    }
  }

  /**
   * Example: with the default limit of 16 and 17 ids queued, one poll removes the oldest id and
   * the log reports size 17; the loop then stops at 16.
   */
  private fun purgeOlderEntriesIfNeeded(visibleMessagesCount: Int = MAX_VISIBLE_MESSAGES_COUNT) {
    // Drop the oldest messages when too many are visible.
    while (visibleMessageIds.size > visibleMessagesCount) {
      val id = visibleMessageIds.poll()
      logger.debug("Dropping oldest message, with ID=$id (size is ${visibleMessageIds.size+1} > $visibleMessagesCount)")
      // With a non-negative limit, poll cannot return null here, because the loop runs only while
      // the queue is larger than the limit.
      view.sendCommand(TimelineUiCommand.RemoveMessage(id!!))
    }
  }

  fun clearQuery() {
    // The command is launched on scope, so once onNavigateAway has cancelled it the command is not
    // sent.
    scope.launch { view.sendCommand(TimelineUiCommand.ClearQuery) }
  }

  /** Cancels any ongoing work and notifies the view. */
  fun onNavigateAway() {
    // scope stays cancelled, which ends every flow collection started in init; this controller
    // cannot run them again.
    scope.cancel("Navigating away")
    view.onNavigateAway()
  }

  /**
   * Builds the banner for an issue. A licensing issue gets at most one action, which opens its
   * link in the browser, a mapped severity, and stickiness unless it is an error. A privacy notice
   * becomes a notice banner that dismisses through DismissPrivacyNotice and by default opens
   * hyperlinks in the browser. None gives null.
   */
  private fun bannerFromLicenseIssue(
    licensingIssue: ModelIssue
  ): TimelineBanner? {
    return when (licensingIssue) {
      is ModelIssue.LicensingIssue -> {
        TimelineBanner(
          text = licensingIssue.description,
          actions = listOfNotNull(
            licensingIssue.link?.let { link ->
              object : AnAction(link.title) {
                override fun actionPerformed(e: AnActionEvent) {
                  BrowserUtil.browse(link.url)
                }
              }
            }
          ),
          severity = when (licensingIssue.severity) {
            ModelError.Severity.Error -> TimelineBanner.Severity.ERROR
            ModelError.Severity.Warning -> TimelineBanner.Severity.WARNING
          },
          isSticky = licensingIssue.severity != ModelError.Severity.Error
        )
      }
      is ModelIssue.None -> null
      is ModelIssue.PrivacyNotice -> {
        TimelineBanner(
          text = licensingIssue.text,
          actions = licensingIssue.actions,
          severity = TimelineBanner.Severity.NOTICE,
          onDismiss = DismissPrivacyNotice(licensingIssue),
          onSoftDismiss = licensingIssue.onSoftDismiss,
          hyperlinkListener = licensingIssue.customHyperlinkListener ?: BrowserHyperlinkListener.INSTANCE
        )
      }
    }
  }
}
