package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.history.HistoryManager
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Dependencies default to application services, no verified-response handler, and the history's
 * buffer of the [responseMode] the queries are sent in.
 */
class QuerySubmitterImpl(
  private val project: Project,
  private val botModel: BotModel = service<BotModel>(),
  private val verifiedResponseHandler: VerifiedResponseHandler? = null,
  private val activeModelProvider: ActiveModelProvider = service<ActiveModelProvider>(),
  private val responseMode: ResponseMode = ResponseMode.Chat,
  private val conversationBuffer: ConversationBuffer = service<HistoryManager>().getBuffer(responseMode),
  private val conversationFlow: MutableSharedFlow<SmlConversation> = MutableSharedFlow(),
) : QuerySubmitter {

  private val logger = thisLogger()

  /** Submit a new prompt to AI assistant. */
  override suspend fun submitUserQuery(
    prompt: String,
    attachments: List<Attachment>,
    contextDrawerState: ContextDrawerState?,
    displayText: String,
    inlineReferenceRanges: List<TextRange>,
  ) {
    // The active model provider is read on each call, so a model change applies to the next query.
    botModel.converseAndPersist(
      prompt,
      project,
      contextDrawerState,
      activeModelProvider.modelProvider.value,
      verifiedResponseHandler,
      displayText,
      attachments,
      inlineReferenceRanges,
      conversationFlow = conversationFlow,
      conversationBuffer = conversationBuffer,
      responseMode = responseMode,
    )
  }

  override suspend fun submitExternalQuery(prompt: Prompt, displayText: String) {
    // External queries send no attachments, context drawer state or verified-response handler;
    // displayText is the text shown for the query.
    botModel.converseAndPersist(
      prompt,
      project,
      activeModelProvider.modelProvider.value,
      displayText = displayText,
      conversationFlow = conversationFlow,
      conversationBuffer = conversationBuffer,
      responseMode = responseMode,
    )
  }

  /** Submits a query to Conversation History, and displays response returned inline in chat. */
  override suspend fun submitUserQueryWithAnswer(
    prompt: String,
    status: InterpreterResult.Status,
    response: String,
  ) {
    // A blank answer is logged and dropped, so nothing is added to the conversation.
    if (response.isBlank()) {
      logger.warn("Ignoring blank local answer to prompt: $prompt")
      return
    }

    botModel.converseAndPersist(prompt, response, responseChunkFactory = {
      val severity = status.toSeverity()
      // A status with no severity shows as a plain text chunk. Otherwise the response becomes a
      // slash-command error with that severity.
      if (severity == null) {
        SmlConversation.TextChunk(response, SmlMetadata.NONE, false, emptyList())
      } else {
        SmlConversation.ErrorChunk(ModelError.SlashCommandError(response, severity), SmlMetadata.NONE)
      }
    }, conversationFlow = conversationFlow, conversationBuffer = conversationBuffer)
  }
}
