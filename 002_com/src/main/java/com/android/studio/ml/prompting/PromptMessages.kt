package com.android.studio.ml.prompting

import com.android.studio.ml.SmlConversation
import com.android.tools.idea.studiobot.prompts.Prompt

/** The last message the user wrote in [prompt]. */
fun lastUserMessage(prompt: Prompt): Prompt.Message = prompt.messages.last { it is Prompt.UserMessage }

/** The instructions that [prompt] gives the model, if any. */
fun systemMessage(prompt: Prompt): Prompt.Message? = prompt.messages.firstOrNull { it is Prompt.SystemMessage }

/** The user's and the model's messages before the last user message, as the conversation shows them. */
fun Prompt.smlConversationHistory(): List<SmlConversation> =
  messages.take(messages.indexOfLast { it is Prompt.UserMessage }.coerceAtLeast(0)).mapNotNull {
    when (it) {
      is Prompt.UserMessage -> SmlConversation.Request(it.queryString())
      is Prompt.ModelMessage -> SmlConversation.TextChunk(it.queryString())
      else -> null
    }
  }
