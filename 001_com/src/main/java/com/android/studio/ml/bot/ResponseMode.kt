package com.android.studio.ml.bot

/** How the chat answers a query: as a plain chat, or as an agent that calls tools. */
enum class ResponseMode { Chat, Agent }
