package com.android.tools.idea.studiobot

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The chat of a [project], as other features reach it. */
class ChatService(private val project: Project) {
  /** Puts [query] in the chat's query box for the user to send. */
  /** Whether the chat can take a query now: the assistant is available and, for an agent query, an agent is enabled. */
  fun isReadyToReceiveQuery(responseMode: ResponseMode = ResponseMode.Chat) =
    StudioBot.getInstance().isAvailable && (responseMode == ResponseMode.Chat || Agent.getInstance() != null)

  fun stageChatQuery(query: String, source: StudioBot.RequestSource) = project.service<BotToolWindowService>().stageQueryInToolWindow(query, emptyList())

  /** Sends [prompt] from [entryPoint], shown as [displayText], with [config]. */
  fun sendChatQuery(prompt: Prompt, entryPoint: ChatBotEvent.EntryPoint, displayText: String, config: GenerationConfig) =
    project.service<BotToolWindowService>().sendQuery(prompt, displayText, config, true)
}
