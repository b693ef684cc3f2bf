package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ResponseMode
import kotlinx.coroutines.flow.Flow

/**
 * Keeps separate history for each ResponseMode. Every method acts only on the mode passed in.
 */
interface HistoryManager {
  val historyCleared: Flow<ResponseMode>

  /** Get a list of SmlConversation items for the given response mode. */
  fun getHistory(responseMode: ResponseMode): List<SmlConversation>

  /** Gets a [ConversationBuffer] for the given response mode. */
  fun getBuffer(responseMode: ResponseMode): ConversationBuffer

  /** Removes all entries from history for the given response mode. */
  fun clearHistory(responseMode: ResponseMode)
}
