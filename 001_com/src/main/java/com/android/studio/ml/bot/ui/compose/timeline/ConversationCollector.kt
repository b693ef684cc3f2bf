package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.Disposable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Turns the chat's [SmlConversation] events into the timeline's [ComposeMessage]s. */
interface ConversationCollector : Disposable {
  /** Whether an answer is streaming in. */
  val isBusyReceiving: StateFlow<Boolean>

  /** Each message as it starts; its chunks change while it streams. */
  val newMessagesFlow: Flow<ComposeMessage>

  suspend fun onConversationEvent(event: SmlConversation, projectProvider: ProjectProvider)
}
