package com.android.tools.idea.studiobot

import com.android.studio.ml.bot.BotToolWindowService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The chat of a [project], as other features reach it. */
class ChatService(private val project: Project) {
  /** Puts [query] in the chat's query box for the user to send. */
  fun stageChatQuery(query: String, source: StudioBot.RequestSource) = project.service<BotToolWindowService>().stageQueryInToolWindow(query, emptyList())
}
