/*
 * Connects to a local server that exposes an OpenAI-compatible API on a given port. Chat
 * generation and model queries both go through the single openAIClient. Unlike the LM Studio and
 * Ollama clients it has no separate HTTP client, so close shuts down only that one client. The
 * companion offers forLocalPort for the full client, and chatApi when only chat generation is
 * needed.
 */
package com.android.studio.ml.backends.local.openai

import com.android.studio.ml.backends.ChatApi
import com.android.studio.ml.backends.local.LocalChatModelApi
import com.android.studio.ml.backends.local.ModelsApi
import com.android.studio.ml.backends.local.isToolEssential
import com.android.studio.ml.backends.openai.OpenAiChatImpl
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.client.OpenAIClientAsync
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import kotlinx.coroutines.flow.Flow

/**
 * Generates content using a local model that has an OpenAI compatible endpoint.
 */
internal class LocalOpenAiClient(override val port: Int, val openAIClient: OpenAIClientAsync) : LocalChatModelApi, ChatApi, ModelsApi {

  private val chatImpl = OpenAiChatImpl(openAIClient) { tool -> isToolEssential(tool) }

  /**
   * Model listing reuses openAIClient, so both delegates share one base URL and connection setup.
   */
  private val modelsImpl: ModelsApi = OpenAIModelsImpl(openAIClient)

  override val name = "Open AI (generic)"

  override fun close() {
    openAIClient.close()
  }

  override suspend fun isRunning(): Boolean = super<LocalChatModelApi>.isRunning()

  override fun generateContent(modelId: String, prompt: Prompt, config: GenerationConfig): Flow<Content> {
    return chatImpl.generateContent(modelId, prompt, config)
  }
  
  override suspend fun models(): List<ModelsApi.ModelId> {
    return modelsImpl.models()
  }

  override suspend fun model(modelId: String): ModelsApi.ModelDetails {
    return modelsImpl.model(modelId)
  }

  companion object {
    /**
     * Returns only the chat implementation, built on a fresh client with the same /v1 base URL as
     * forLocalPort. The caller gets no name, port or model queries, and no LocalOpenAiClient wraps
     * it.
     */
    fun chatApi(port: Int) : ChatApi {
      val client = OpenAIOkHttpClientAsync.builder()
        .baseUrl("http://localhost:$port/v1")
        .apiKey("")
        .build()

      return OpenAiChatImpl(client) { tool -> isToolEssential(tool) }
    }

    /**
     * Create an instance of [LocalOpenAiClient] configured to talk to localhost:[port]
     */
    fun forLocalPort(port: Int): LocalOpenAiClient {
      val client = OpenAIOkHttpClientAsync.builder()
        .baseUrl("http://localhost:$port/v1")
        .apiKey("")
        .build()

      return LocalOpenAiClient(
        port = port,
        openAIClient = client
      )
    }
  }

}
