/*
 * Connects an Ollama server on a localhost port to the chat, model-listing and local-backend
 * interfaces. generateContent is forwarded to an OpenAI-style chat implementation built on
 * openAIClient. models and model go to OllamaModelsImpl over the plain httpClient. The class holds
 * no other state. Both clients can be passed in directly, or forLocalPort can build them for one
 * port.
 */
package com.android.studio.ml.backends.local.ollama

import com.android.studio.ml.backends.ChatApi
import com.android.studio.ml.backends.local.LocalChatModelApi
import com.android.studio.ml.backends.local.ModelsApi
import com.android.studio.ml.backends.local.createHttpClient
import com.android.studio.ml.backends.local.isToolEssential
import com.android.studio.ml.backends.openai.OpenAiChatImpl
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.client.OpenAIClientAsync
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.Flow

class OllamaClient(override val port: Int, val httpClient: HttpClient, val openAIClient: OpenAIClientAsync) : LocalChatModelApi, ChatApi, ModelsApi, AutoCloseable {

  private val chatImpl = OpenAiChatImpl(openAIClient) { tool -> isToolEssential(tool) }
  /**
   * Model queries use the server's own API through httpClient rather than the OpenAI client, so
   * the two injected clients should point at the same server.
   */
  private val modelsImpl: ModelsApi = OllamaModelsImpl(httpClient)


  override val name = "Ollama"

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

  /**
   * Shuts down both clients, including ones handed to the constructor, so they should not stay in
   * use elsewhere after this call.
   */
  override fun close() {
    httpClient.close()
    openAIClient.close()
  }

  companion object {
    /**
     * Create an instance of [OllamaClient] but also including an OpenAI like
     * client that is configured to talk to localhost:[port]
     */
    fun forLocalPort(port: Int): OllamaClient {
      // The root URL serves model queries, while the /v1 suffix below is where chat requests are
      // sent.
      val httpClient = createHttpClient("http://localhost:$port")
      val openAiClient = OpenAIOkHttpClientAsync.builder()
        .baseUrl("http://localhost:$port/v1")
        .apiKey("")
        .build()

      return OllamaClient(
        port = port,
        httpClient = httpClient,
        openAIClient = openAiClient
      )
    }
  }

}
