package com.android.studio.ml.backends.local.openai

import com.android.studio.ml.backends.local.ModelsApi
import com.openai.client.OpenAIClientAsync
import kotlinx.coroutines.future.await

/** Models of an OpenAI-compatible server (`models` under its base URL); that API tells no context length. */
class OpenAIModelsImpl(private val client: OpenAIClientAsync) : ModelsApi {
  override suspend fun models(): List<ModelsApi.ModelId> =
    client.models().list().await().data().map { ModelsApi.ModelId(it.id()) }

  override suspend fun model(modelId: String): ModelsApi.ModelDetails =
    ModelsApi.ModelDetails(client.models().retrieve(modelId).await().id(), null)
}
