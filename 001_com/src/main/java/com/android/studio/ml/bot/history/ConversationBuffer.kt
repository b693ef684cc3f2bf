package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * An in-memory list of history entries. It evicts the oldest conversations once there are more
 * than maxConversations.
 */
class ConversationBuffer(
  private val maxConversations: Int,
  initialConversations: List<SmlConversation> = emptyList(),
) {
  private val deque = ConcurrentLinkedDeque(initialConversations)

  private val _state = MutableStateFlow(initialConversations)
  val state: StateFlow<List<SmlConversation>> = _state.asStateFlow()

  fun addEntry(entry: SmlConversation) {
    deque.add(entry)

    // See if we ended a message. If we did, go ahead and trim the deque.
    if (entry is SmlConversation.EndOfMessage) {
      // Trimming waits for EndOfMessage so a conversation still receiving chunks is never cut.
      trimOlderConversations()
    }
    // Collectors get a new list copy after every add.
    _state.value = deque.toList()
  }

  private fun trimOlderConversations() {
    // Each Request counts as one conversation. One call removes at most the oldest conversation.
    val conversations = deque.count { it is SmlConversation.Request }
    if (conversations <= maxConversations) {
      return
    }
    // Drop entries up to and including the end of the oldest conversation.
    do {
      val e = deque.removeFirst()
    } while (e !is SmlConversation.EndOfMessage && !deque.isEmpty())
  }

  fun clear() {
    deque.clear()
    _state.value = emptyList()
  }
}
