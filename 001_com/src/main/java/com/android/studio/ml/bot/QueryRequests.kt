package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt

/** A prompt sent to the chat from outside the tool window at [timestamp], shown as [displayText]. */
data class SendQueryRequest(val prompt: Prompt, val displayText: String, val timestamp: Long, val config: GenerationConfig?, val isMarkdown: Boolean)

/** A query, with its [attachments], put in the tool window's query box for the user to send. */
data class StageQueryRequest(val query: String, val attachments: List<Blob>)
