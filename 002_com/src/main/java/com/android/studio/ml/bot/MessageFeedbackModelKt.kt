/*
 * Sends user feedback to two places in order: first the metrics reporter's chat-bot event log,
 * then the active model provider's client.
 */
@file:JvmName("MessageFeedbackModelKt")

package com.android.studio.ml.bot

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider

internal fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {
  MetricsReporter.getInstance().logChatBotEvent(feedback)

  val client = ModelProvider.activeModelProvider()
  client.reportClientEvent(feedback)
}
