package com.android.studio.ml.bot

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.FileUsage
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.project.Project
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map

/** The model's contents as chunks of the answer to [userDisplayText]; [metadata] keeps the latest one given. */
internal class ResponseChunkFlow(flow: Flow<Content>, metadata: Ref.ObjectRef<SmlMetadata?>, userDisplayText: String) :
  Flow<ResponseChunk> by flow.map({ content ->
    content.toChunk(userDisplayText).also { if (it.metadata != SmlMetadata.NONE) metadata.element = it.metadata }
  })

/** Gathers what the model's texts carry besides the text: citations (not the blocking ones), file usage, actions, code block integrations. */
internal class LlmResponseOnEach(
  private val citations: MutableSet<Citation>,
  private val fileUsage: Ref.ObjectRef<FileUsage>,
  private val actions: MutableList<ActionItem>,
  private val codeBlockMetadata: MutableSet<IntegrateCodeBlockMetadata>,
) : suspend (Content) -> Unit {
  override suspend fun invoke(content: Content) {
    if (content !is Content.TextContent) return
    citations += content.citations.filter { it.action != CitationAction.BLOCK }
    fileUsage.element += content.fileUsage
    actions += content.actions
    (content.metadata["INTEGRATE_CHAT_CODE_BLOCK"] as? IntegrateCodeBlockMetadata)?.let { codeBlockMetadata += it }
  }
}

/** Reports each chunk, the first one setting the time to the first token. */
internal class MergedChunkOnEach(
  private val startTime: TimeSource.Monotonic.ValueTimeMark,
  private val totalGenerationStartTime: Ref.ObjectRef<Duration?>,
  private val botModel: BotModelImpl,
  private val metadata: Ref.ObjectRef<SmlMetadata?>,
) : suspend (ResponseChunk) -> Unit {
  override suspend fun invoke(chunk: ResponseChunk) {
    val elapsed = startTime.elapsedNow()
    val isFirstChunk = totalGenerationStartTime.element == null
    if (isFirstChunk) totalGenerationStartTime.element = elapsed
    botModel.reportChatResponseChunk(chunk, metadata.element, isFirstChunk, elapsed)
  }
}

/** Reports the answer once it ended without failing. */
internal class MergedChunkOnCompletion(
  private val botModel: BotModelImpl,
  private val metadata: Ref.ObjectRef<SmlMetadata?>,
  private val startTime: TimeSource.Monotonic.ValueTimeMark,
  private val totalGenerationStartTime: Ref.ObjectRef<Duration?>,
) : suspend (FlowCollector<ResponseChunk>, Throwable?) -> Unit {
  override suspend fun invoke(collector: FlowCollector<ResponseChunk>, cause: Throwable?) {
    if (cause == null) botModel.reportChatCompletion(metadata.element, startTime.elapsedNow(), totalGenerationStartTime.element)
  }
}

/** Shows a failure of the answer as an error chunk from the provider's error handler, and reports it. */
internal class ChatErrorHandler(
  private val botModel: BotModelImpl,
  private val modelProvider: ModelProvider,
  private val conversationFlow: MutableSharedFlow<SmlConversation>,
  private val conversationBuffer: ConversationBuffer,
  private val project: Project,
) : suspend (FlowCollector<ResponseChunk>, Throwable) -> Unit {
  override suspend fun invoke(collector: FlowCollector<ResponseChunk>, t: Throwable) {
    if (t is ControlFlowException) throw t
    botModel.emitError(t, modelProvider, conversationFlow, conversationBuffer, project)
    botModel.reportChatError(null, t)
  }
}

/** Keeps each chunk of the answer and puts it in the conversation and its history. */
internal class ResponseChunkCollector(
  private val botModel: BotModelImpl,
  private val responseChunks: MutableList<ResponseChunk>,
  private val conversationFlow: MutableSharedFlow<SmlConversation>,
  private val conversationBuffer: ConversationBuffer,
) : FlowCollector<ResponseChunk> {
  override suspend fun emit(value: ResponseChunk) {
    botModel.logger.debug("Emitting response chunk into the flow...")
    responseChunks += value
    conversationFlow.emit(value)
    conversationBuffer.addEntry(value)
  }
}
