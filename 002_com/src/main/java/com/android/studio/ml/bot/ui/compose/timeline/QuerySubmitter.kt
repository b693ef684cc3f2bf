package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.tools.idea.studiobot.prompts.Prompt

/**
 * Entry points for sending queries to the AI assistant. submitUserQuery shows prompt as the query
 * text unless displayText is given. submitUserQueryWithAnswer records a response already produced
 * instead of asking the model.
 */
interface QuerySubmitter {
  /**
   * Submits a new prompt to AI assistant.
   *
   * @param prompt text prompt to submit
   * @param attachments optional list of attachments to submit alongside prompt
   * @param contextDrawerState optional ContextDrawerState providing any additional information to be sent to
   *   bot.
   */
  suspend fun submitUserQuery(
    prompt: String,
    attachments: List<Attachment>,
    contextDrawerState: ContextDrawerState? = null,
    displayText: String = prompt,
    inlineReferenceRanges: List<TextRange> = emptyList(),
  )

  /**
   * Submits a new prompt to AI assistant.
   *
   * @param prompt prompt to submit to the model
   * @param displayText text shown for the query
   */
  suspend fun submitExternalQuery(prompt: Prompt, displayText: String)

  /** Submits a query to Conversation History, and displays response returned inline in chat. */
  suspend fun submitUserQueryWithAnswer(
    prompt: String,
    status: InterpreterResult.Status,
    response: String,
  )
}
