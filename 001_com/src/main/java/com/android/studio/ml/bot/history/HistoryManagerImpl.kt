/*
 * Keeps one persisted conversation buffer per response mode and creates each one lazily on first
 * use. getHistory, getBuffer and clearHistory all resolve the mode through the same
 * computeIfAbsent cache, so every caller for a mode shares one buffer. Clearing empties that
 * buffer, drops the context-drawer attachments and then publishes a clear event for the mode.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.mapNotNull

class HistoryManagerImpl(
  private val scope: CoroutineScope,
  private val historyStorePathProducer: (mode: ResponseMode) -> Path,
  private val contextDrawerPersister: ContextDrawerPersister,
): HistoryManager {

    constructor(scope: CoroutineScope) :
        this(scope, ::historyPathByResponseMode, ContextDrawerPersister.instance)

    private val buffers = ConcurrentHashMap<ResponseMode, ConversationBuffer>()

    /**
     * The timestamp makes each clear a distinct value, so this StateFlow, which skips equal
     * consecutive values, still emits when the same mode is cleared twice; the initial null is
     * filtered out below.
     */
    private val _historyCleared = MutableStateFlow<Pair<Long, ResponseMode>?>(null)
    override val historyCleared: Flow<ResponseMode>
        get() = _historyCleared.mapNotNull { it?.second }

    private fun getOrComputeBuffer(responseMode: ResponseMode): ConversationBuffer {
        // ConcurrentHashMap runs this factory at most once per mode, so concurrent first calls
        // share one buffer and one file persister, capped at 16 conversations.
        return buffers.computeIfAbsent(responseMode) { it ->
            newPersistedBuffer(
                16,
                historyStorePathProducer(it),
                scope,
                HistoryManagerImpl::class.java)
        }
    }

    override fun getHistory(responseMode: ResponseMode): List<SmlConversation> {
        return getOrComputeBuffer(responseMode).state.value
    }

    override fun getBuffer(responseMode: ResponseMode): ConversationBuffer {
        return getOrComputeBuffer(responseMode)
    }

    override fun clearHistory(responseMode: ResponseMode) {
        getOrComputeBuffer(responseMode).clear()
        // Also clear the user attachments kept in the context drawer.
        contextDrawerPersister.clearUserAttachments()
        // tryEmit on a MutableStateFlow never fails, so the event is published without suspending.
        _historyCleared.tryEmit(System.currentTimeMillis() to responseMode)
    }
}
