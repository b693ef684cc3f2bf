package com.android.studio.ml.bot

import com.android.studio.ml.bot.history.ConversationBuffer
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow

interface BotToolWindowService {
  fun stageQueryInToolWindow(query: String, attachments: List<Blob>)

  /**
   * displayText is given apart from the prompt, so the text shown need not match the prompt
   * itself. config may be null.
   */
  fun sendQuery(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean)

  val sendQueryRequests: Flow<SendQueryRequest>

  val stageQueryRequests: Flow<StageQueryRequest>

  /** Runs [agent] in the agent chat on [displayText] with the [attachments], shown in the tool window as a pinned session under [sessionTitle]. */
  fun runAgentOnPinnedSession(agent: Agent, displayText: String, sessionTitle: String, attachments: List<Blob> = emptyList())

  /** The titles of the pinned sessions that agent runs ask the tool window to show. */
  val pinnedSessionRequests: Flow<String>

  /** The pinned sessions' agent runs, kept apart from the agent chat's history so that they never show in the main timeline. */
  val pinnedSessionBuffer: ConversationBuffer

  companion object {
    fun getInstance(project: Project): BotToolWindowService = project.service()
  }
}
