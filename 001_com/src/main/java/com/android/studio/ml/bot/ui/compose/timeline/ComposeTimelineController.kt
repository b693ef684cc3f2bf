package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.chatResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.Attachment as BotAttachment
import com.android.studio.ml.bot.commands.CommandInterpreter
import com.android.studio.ml.bot.ui.compose.ComposeAttachment
import com.android.studio.ml.bot.ui.compose.ComposeAttachmentService
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import icons.SmlIcons
import java.awt.image.BufferedImage
import javax.swing.JFileChooser
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.extension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the timeline shows: [Loading] until the chat history is read, then its [Content]. */
sealed interface TimelineState {
  object Loading : TimelineState

  /** The [messages]; [isBusy] while an answer streams in; [animateAppearance] until the empty timeline has faded in once. */
  data class Content(val messages: List<ComposeMessage>, val isBusy: Boolean, val animateAppearance: Boolean) : TimelineState
}

/**
 * What the tool window's Compose content drives. The timeline shows the history of its [responseMode] as [ComposeMessage]s as the entries come in,
 * whether from queries sent here or from those [BotToolWindowService] sends for the rest of the IDE, which join the query history
 * and go to the model through [querySubmitter]. Queries typed in the query box run their slash command or go to the model
 * through [querySubmitter]; a pinned session shows the agent runs started elsewhere ([BotToolWindowService.pinnedSessionBuffer]) and takes
 * no requests of the IDE. Its work ends when it is disposed.
 */
class ComposeTimelineController(
  val project: Project,
  parentScope: CoroutineScope,
  val responseMode: ResponseMode = chatResponseMode(),
  isPinnedSession: Boolean = false,
  private val conversationBuffer: ConversationBuffer =
    if (isPinnedSession) project.service<BotToolWindowService>().pinnedSessionBuffer else service<HistoryManager>().getBuffer(responseMode),
  private val querySubmitter: QuerySubmitter = QuerySubmitterImpl(project, responseMode = responseMode, conversationBuffer = conversationBuffer),
  private val collector: ConversationCollector = SmlConversationCollector({ userAvatar }),
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
) : Disposable {
  private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
  val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance()
  val queryBoxController = QueryBoxController(project)
  val contextDrawerController = ContextDrawerController(project, scope)
  val modelIssueState: StateFlow<ModelIssue> = ModelProvider.activeModelProvider().modelIssueFlow.stateIn(scope, SharingStarted.Eagerly, ModelIssue.None)

  /** The actions of the code blocks the timeline shows. */
  val chunkActions = mutableStateListOf<ChunkAction>()
  private val messages = mutableStateListOf<ComposeMessage>()
  private val historyShown = MutableStateFlow(false)
  private val animateAppearance = MutableStateFlow(true)
  val timelineState: StateFlow<TimelineState> =
    combine(historyShown, collector.isBusyReceiving, animateAppearance) { shown, busy, animate ->
      if (shown) TimelineState.Content(messages, busy, animate) else TimelineState.Loading
    }.stateIn(scope, SharingStarted.Eagerly, TimelineState.Loading)

  init {
    scope.launch { collector.newMessagesFlow.collect { withContext(edtDispatcher) { messages += it } } }
    scope.launch { showHistory() }
    val toolWindowService = project.service<BotToolWindowService>()
    if (!isPinnedSession) {
      toolWindowService.sendQueryRequests.onEach {
        queryBoxController.state.history += QueryBoxState.HistoryEntry(it.displayText)
        scope.launch { querySubmitter.submitExternalQuery(it.prompt, it.displayText) }
      }.flowOn(edtDispatcher).launchIn(scope)
      toolWindowService.stageQueryRequests.onEach { queryBoxController.setQuery(it.query) }.flowOn(edtDispatcher).launchIn(scope)
    }
  }

  /** Shows the history's entries as they are added, all again after the history was cleared. */
  private suspend fun showHistory() {
    val projectProvider = ProjectProvider.wrap(project)
    var last: SmlConversation? = null
    conversationBuffer.state.collect { entries ->
      val shown = entries.indexOfLast { it === last }
      if (shown < 0 && last != null) {
        last = null
        withContext(edtDispatcher) { messages.clear() }
      }
      val added = entries.drop(shown + 1)
      // The entries there before the timeline showed are earlier turns: their finished tool calls are restored, not run.
      (if (last == null) added.withRecordedToolCalls() else added).forEach { collector.onConversationEvent(it, projectProvider) }
      last = added.lastOrNull() ?: last
      historyShown.value = true
    }
  }

  /** Runs the slash command of the query typed in the query box, or sends the query to the model; nothing while the box holds only blanks. */
  fun submitUserQuery() {
    val query = queryBoxController.takeQuery() ?: return
    val environment = Environment(project, queryBoxController.state.history.map { it.query }, edtDispatcher, responseMode)
    scope.launch {
      when (val result = CommandInterpreter.getInstance().execute(query.query, environment)) {
        InterpreterResult.NullOutput -> {}
        is InterpreterResult.AskModel -> {
          contextDrawerController.refreshGeminiContext()
          querySubmitter.submitUserQuery(result.processedQuery, query.attachments, contextDrawerController.state, query.displayText, query.inlineReferenceRanges)
        }
        is InterpreterResult.LocallyExecuted -> querySubmitter.submitUserQueryWithAnswer(query.query, result.status, result.response)
      }
    }
  }

  /** Lets the user pick files: images go with the next query, loaded by [ComposeAttachmentService]; other files are attached to the queries, and the context drawer lists them. */
  fun attachFile() {
    val chooser = JFileChooser(project.basePath).apply { isMultiSelectionEnabled = true }
    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      val (images, files) = chooser.selectedFiles.map { it.toPath() }.partition { it.extension.lowercase() in ImageAttachment.SupportedImageTypes.extensions }
      queryBoxController.state.attachments += images.map { Attachment.Image(it, (service<ComposeAttachmentService>().getComposeAttachment(BotAttachment.LocalImage(it)) as ComposeAttachment.Image).painter) }
      ContextDrawerPersister.getInstance().addAttachments(files.map { Attachment.TextFile(it, attachedByUser = true) })
    }
  }

  fun appearanceAnimationCompleted() {
    animateAppearance.value = false
  }

  fun registerChunkActions(actions: List<ChunkAction>) {
    chunkActions += actions
  }

  fun unregisterChunkActions(actions: List<ChunkAction>) {
    chunkActions -= actions.toSet()
  }


  override fun dispose() {
    collector.dispose()
    scope.cancel()
  }
}

/** The user's picture: the default avatar. */
private val userAvatar: ImageBitmap by lazy {
  val icon = SmlIcons.DefaultAvatar
  BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
    .also { image -> image.createGraphics().also { icon.paintIcon(null, it, 0, 0) }.dispose() }
    .toComposeImageBitmap()
}

/** Each tool call followed by its response, as one call with its recorded response. */
private fun List<SmlConversation>.withRecordedToolCalls(): List<SmlConversation> = buildList {
  for (entry in this@withRecordedToolCalls) {
    val call = lastOrNull() as? SmlConversation.ToolCallChunk
    if (entry is SmlConversation.ToolCallResponseChunk && call != null && call.tool.name == entry.tool.name) {
      set(lastIndex, SmlConversation.ToolCallWithResponseChunk(call.tool, call.args, entry.response, call.metadata))
    } else add(entry)
  }
}
