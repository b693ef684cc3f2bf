package com.android.studio.ml.bot

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.verified.VerifiedResponseHandler
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Each converseAndPersist overload takes the conversationFlow and conversationBuffer to use, so
 * the caller chooses where the exchange goes.
 */
interface BotModel {
  /**
   * displayText defaults to query; pass it separately when the shown text should differ.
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
   * By default displayText is the query string of the prompt's last message, so a multi-message
   * prompt shows only its final query.
   */
  suspend fun converseAndPersist(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    verifiedResponseHandler: VerifiedResponseHandler? = null,
    displayText: String = queryString(prompt.lastMessage()),
    config: GenerationConfig? = null,
    isMarkdown: Boolean = true,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer,
    responseMode: ResponseMode
  )

  /**
   * Overload for a response that is already known. By default the whole response becomes one
   * plain-text chunk, with no markdown, no metadata and no ranges.
   */
  suspend fun converseAndPersist(
    query: String,
    response: String,
    config: GenerationConfig? = null,
    responseChunkFactory: () -> SmlConversation.ResponseChunk = {
      SmlConversation.TextChunk(
        text = response,
        metadata = SmlMetadata.NONE,
        isMarkdown = false,
        ranges = emptyList()
      )
    },
    conversationFlow: MutableSharedFlow<SmlConversation>,
    conversationBuffer: ConversationBuffer
  )

  fun runHallucinationDetector(project: Project, responseChunks: List<SmlConversation.ResponseChunk>)
}
