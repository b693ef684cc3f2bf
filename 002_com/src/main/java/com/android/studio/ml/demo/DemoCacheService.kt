/*
 * Keeps an in-memory, case-insensitive map from each question to the answer chunks recorded for
 * it, rebuilt from the persistent log and extended as new questions and chunks arrive. Every new
 * question or chunk is also written to the persistent log, so a reload can restore it. putQuestion
 * must come before addOneChunk for the same question. lookupConversation replays a cached answer
 * as a flow, paced by the recorded delays.
 */
package com.android.studio.ml.demo

import com.android.studio.ml.demo.DemoPersistentLog.BotEntry
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.concurrentMapOf
import java.util.Collections
import kotlin.math.min
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

@Service
class DemoCacheService {
  private val logger = Logger.getInstance(javaClass)
  /**
   * Lowercasing makes "Hello" and "hello" share one entry.
   */
  private data class CacheKey(private val s: String) {
    companion object {
      fun from(k: String) = CacheKey(k.lowercase())
    }
  }

  private val cachedConversations: MutableMap<CacheKey, MutableList<BotEntry>> = concurrentMapOf()

  private val conversationStorage = DemoPersistentLog.INSTANCE

  init {
    loadCachedEntries()
  }

  fun loadCachedEntries() {
    logger.info("Loading cached entries")
    cachedConversations.clear()

    conversationStorage.loadFromCache()
    var currentKey: CacheKey? = null
    var currentChunks = mutableListOf<BotEntry>()
    // Events are read in order: a prompt opens a group and the chunk events after it join that
    // group. A prompt with no chunks is dropped, and a repeated prompt replaces its earlier group.
    for (it in conversationStorage.events) {
      when {
        it.prompt != null -> {
          if (currentKey != null && currentChunks.isNotEmpty()) {
            cachedConversations[currentKey] = currentChunks
          }
          currentKey = CacheKey.from(it.prompt!!)
          currentChunks = mutableListOf()
        }
        it.chunk != null -> currentChunks.add(it)
        else -> logger.error("Event doesn't have a prompt or a chunk: $it")
      }
    }
    // The loop stores a group only when the next prompt arrives, so the last group is stored here.
    if (currentKey != null && currentChunks.isNotEmpty()) {
      cachedConversations[currentKey] = currentChunks
    }
  }

  val isEnabled: Boolean
    get() = true

  fun deleteConversation(question: String) {
    cachedConversations.remove(CacheKey.from(question))
  }

  fun putQuestion(question: String) {
    val key = CacheKey.from(question)
    val list = Collections.synchronizedList(mutableListOf<BotEntry>())
    // Replaces any earlier answer for this question with an empty list.
    cachedConversations[key] = list
    conversationStorage.logQuestion(question)
  }

  fun addOneChunk(question: String, chunk: String, language: String?, delay: Long, verified: Boolean) {
    // getValue throws NoSuchElementException if putQuestion was not called first for this
    // question, ignoring case.
    val list = cachedConversations.getValue(CacheKey.from(question))
    list.add(BotEntry(chunk = chunk, language = language, delay = delay, verified = verified))
    conversationStorage.logOneChunk(chunk, language, delay, verified)
  }

  enum class Behaviour {
    CACHE_OFF,
    CACHE_IMMEDIATE,
    CACHE_REALISTIC
  }

  private val CURRENT_BEHAVIOUR = Behaviour.CACHE_REALISTIC

  fun lookupConversation(
    currentPrompt: String,
  ): Flow<Triple<String, String?, Boolean>>? {
    if (CURRENT_BEHAVIOUR == Behaviour.CACHE_OFF) return null
    // A question whose answer was refused holds no chunks: it is asked again, as after a reload.
    val cached = cachedConversations[CacheKey.from(currentPrompt)]?.takeIf { it.isNotEmpty() } ?: return null
    logger.info("fetched from cache: $currentPrompt")
    conversationStorage.logQuestion(currentPrompt)
    // The question is logged at lookup time, but the chunks are logged only as the flow is
    // collected, and again on each collection.
    return flow {
      for (chunk in cached) {
        conversationStorage.logOneChunk(chunk.chunk!!, chunk.language, chunk.delay ?: 0, chunk.verified)
        when (CURRENT_BEHAVIOUR) {
          Behaviour.CACHE_REALISTIC -> {
            logger.info("waiting: ${chunk.delay}ms")
            // A recorded delay of 45000 ms waits only 30000 ms, and a null delay waits 0 ms.
            delay(min(30.seconds.inWholeMilliseconds, chunk.delay ?: 0L))
          }
          Behaviour.CACHE_IMMEDIATE -> {
            delay(0.15.seconds)
          }
          Behaviour.CACHE_OFF -> { }
        }
        emit(Triple(chunk.chunk!!, chunk.language, chunk.verified ?: false))
      }
    }
  }
  companion object {
    fun getInstance(): DemoCacheService = ApplicationManager.getApplication().service<DemoCacheService>()
  }
}
