/*
 * The request methods only emit onto shared flows, so callers never suspend; the agent method also
 * launches BotModel.converseAndPersist in the injected scope, which streams the answer into the
 * pinned buffer through a private conversation flow.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Keeps the last staged query for the tool window's query box, hands prompts to the open timeline, which sends them to
 * the active model, and runs agents into the pinned sessions' buffer, which the tool window shows as a pinned session.
 */
class BotToolWindowServiceImpl(private val project: Project, private val scope: CoroutineScope) : BotToolWindowService {
  /**
   * With no replay, a send request reaches only current subscribers; the unbounded extra buffer
   * lets tryEmit always succeed.
   */
  override val sendQueryRequests = MutableSharedFlow<SendQueryRequest>(extraBufferCapacity = Int.MAX_VALUE)
  /**
   * replay = 1 keeps the latest staged query for a subscriber that arrives later.
   */
  override val stageQueryRequests = MutableSharedFlow<StageQueryRequest>(replay = 1)
  override val pinnedSessionRequests = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = Int.MAX_VALUE)
  override val pinnedSessionBuffer = ConversationBuffer(16)
  /**
   * No replay or buffer: emit waits for current subscribers and discards the value when there are
   * none.
   */
  private val conversationFlow = MutableSharedFlow<SmlConversation>()

  override fun stageQueryInToolWindow(query: String, attachments: List<Blob>) {
    stageQueryRequests.tryEmit(StageQueryRequest(query, attachments))
  }

  override fun sendQuery(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean) {
    sendQueryRequests.tryEmit(SendQueryRequest(prompt, displayText, System.currentTimeMillis(), config, isMarkdown))
  }

  override fun runAgentOnPinnedSession(agent: Agent, displayText: String, sessionTitle: String, attachments: List<Blob>) {
    val prompt = buildPrompt(project) { userMessage { text(displayText, emptyList()); attachments.forEach { blob(it.data, it.mimeType, emptyList(), emptyMap()) } } }
    // The title goes out before the run is launched, so the pinned session is requested before its
    // first entries arrive.
    pinnedSessionRequests.tryEmit(sessionTitle)
    scope.launch {
      service<BotModel>().converseAndPersist(
        prompt, project, ModelProvider.activeModelProvider(), displayText = displayText, conversationFlow = conversationFlow,
        conversationBuffer = pinnedSessionBuffer, responseMode = ResponseMode.Agent, agent = agent,
      )
    }
  }
}
