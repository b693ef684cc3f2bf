package com.android.studio.ml.bot

import com.google.aiplugin.agents.Agent

/** How the chat answers a query: as a plain chat, or as an agent that calls tools. */
enum class ResponseMode { Chat, Agent }

/** The mode the chat sends its queries in: [ResponseMode.Agent] where the flag allows it and an agent is enabled, else [ResponseMode.Chat]. */
fun chatResponseMode(): ResponseMode =
  if (StudioBotFlags.getInstance().isAgentModeEnabled() && Agent.getInstance() != null) ResponseMode.Agent else ResponseMode.Chat
