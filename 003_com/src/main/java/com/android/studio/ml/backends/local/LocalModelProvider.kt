package com.android.studio.ml.backends.local

import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.backends.ChatApi
import com.android.studio.ml.backends.local.lmstudio.LmStudioClient
import com.android.studio.ml.backends.local.ollama.OllamaClient
import com.android.studio.ml.backends.local.openai.LocalOpenAiClient
import com.android.studio.ml.backends.settings.getUrlWithScheme
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.client.OpenAIClientAsync
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Chat with a model on a local server: the first local provider of the provider list that has a
 * port, through the client its name calls for ("Ollama", "LM Studio", otherwise an
 * OpenAI-compatible server), or remote provider that has a URL ([remoteClient]), with its first
 * enabled model, or the server's first model if it lists none. It offers no code completion.
 */
class LocalModelProvider : ModelProvider {
  override val id = "com.android.studio.ml.backends.local.LocalModel"

  private fun provider() = ModelDataStateManager.getInstance().loadState()
    .firstOrNull { it.providerType == ProviderType.LOCAL && (it.providerData as? ProviderData.LocalProviderData)?.port?.toIntOrNull() != null ||
                   it.providerType == ProviderType.REMOTE && (it.providerData as? ProviderData.RemoteProviderData)?.url?.isNotBlank() == true }

  override val model: Model = object : Model {
    override fun config(): ModelConfig {
      val model = provider()?.modelList?.firstOrNull { it.enabled }
      return ModelConfig(emptySet(), model?.inputTokenLimit ?: -1, model?.outputTokenLimit ?: -1, suggestionsSupported = false)
    }

    override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
      val provider = provider() ?: error("No local model provider with a port is set")
      val data = provider.providerData
      val client = if (data is ProviderData.RemoteProviderData) LocalOpenAiClient(0, remoteClient(data))
        else localClient(provider.description, (data as ProviderData.LocalProviderData).port.toInt())
      client.use {
        val modelId = provider.modelList.firstOrNull { it.enabled }?.identifier ?: (client as ModelsApi).models().first().id
        emitAll((client as ChatApi).generateContent(modelId, prompt, config))
      }
    }
  }

  override val completionModel: CompletionModel = object : CompletionModel.JavaAdapter() {
    override fun isSupportedLanguageString(mimeTypeString: String) = false
  }

  override val state: ModelProvider.State
    get() = if (provider() != null) ModelProvider.State.Ready
    else ModelProvider.State.MissingRequirements("No local model provider", "Add a local model provider with the port of its server to the model providers.")

  override fun isEnabled() = true

  override fun isGeoLocked() = false
}

/** The client for the local server a provider of that name runs on [port]. */
fun localClient(description: String, port: Int): LocalChatModelApi = when (description.replace(" ", "").lowercase()) {
  "ollama" -> OllamaClient.forLocalPort(port)
  "lmstudio" -> LmStudioClient.forLocalPort(port)
  else -> LocalOpenAiClient.forLocalPort(port)
}

/** An OpenAI-compatible server at a remote provider's URL, asked with its API key (also in its own header where one is named). */
fun remoteClient(data: ProviderData.RemoteProviderData): OpenAIClientAsync {
  val base = getUrlWithScheme(data.url).let { if (it.contains("api.anthropic.com", ignoreCase = true)) "$it/v1" else it }
  return OpenAIOkHttpClientAsync.builder().baseUrl(base).apiKey(data.apiKey)
    .apply { if (data.apiKeyHeader.isNotBlank()) putHeader(data.apiKeyHeader, data.apiKey) }.build()
}
