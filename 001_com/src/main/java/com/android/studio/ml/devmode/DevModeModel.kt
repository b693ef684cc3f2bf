package com.android.studio.ml.devmode

import com.android.studio.ml.aida.AidaModel
import com.android.studio.ml.aida.AidaModelProvider
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class DevModeModel internal constructor(private val backend: Model) : Model {

  private var previousPrompt: Prompt? = null

  override fun config(): ModelConfig {
    return backend.config()
  }

  private fun getTransformationBackend(): Model {
    return if (backend is AidaModel) backend else AidaModelProvider().model
  }

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    val behavior = DevModePlayback.behavior
    behavior.let {
      val cache = DevModeCache.chatCache

      // Performs special handling if the prompt has special modifier !!, ?!, or DEL
      // Set the prompt to be the previous prompt if it has a modifier
      val question: String = cache.getPromptQuestion(prompt)
      val cached = cache.get(prompt)
      if (cached != null) {
        // A replayed prompt is remembered too, so a following modifier targets it.
        previousPrompt = prompt
        // If cache exists, use it.
        return cache.replay(behavior, cached)
      }
      // Otherwise, try to regenerate

      behavior.onCacheMiss(question)

      // For !!, ?! and DEL the previous prompt's conversation is deleted and that prompt is sent
      // again. previousPrompt stays unchanged, so repeated modifiers keep targeting it. With no
      // previous prompt, the current one is sent.
      val prompt = when (question) {
        "!!", "?!", "DEL" -> {
          previousPrompt?.let { cache.deleteConversation(it) }
          previousPrompt ?: prompt
        }
        else -> {
          previousPrompt = prompt
          prompt
        }
      }

      cache.onNewConversation()

      // Taken before the request, so the first chunk's delay includes request latency.
      var previousTime = System.currentTimeMillis()

      val response = backend.generateContent(prompt, config).filterIsInstance<Content.TextContent>()
      // Hold off saving and flushing until the whole answer has streamed in
      val prevSave = cache.storage.autoSave
      val prevFlush = cache.storage.autoFlush
      // onCompletion restores these on success, error or cancellation.
      cache.storage.autoSave = setOf()
      cache.storage.autoFlush = false
      var save = cache.putQuestion(prompt)
      return response
          .onEach {
            val timestamp = System.currentTimeMillis()
            // Each chunk records milliseconds since the previous one: chunks at 120 and 300 ms
            // record 120 and 180.
            save = cache.putAnswer(it, timestamp - previousTime, save)
            previousTime = timestamp
          }
          .onCompletion { failure ->
            cache.storage.autoSave = prevSave
            cache.storage.autoFlush = prevFlush
            // An answer that failed or was cut off is not kept, so the question goes to the backend again.
            if (failure != null) cache.deleteConversation(prompt)
            cache.onConversationFinished()
          }
    }
  }
}
