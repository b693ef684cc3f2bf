/*
 * Reads an LM Studio server's model list and one model's details over the given HTTP client. It
 * decodes the JSON into private classes and maps them to the ModelsApi types.
 */
package com.android.studio.ml.backends.local.lmstudio

import com.android.studio.ml.backends.local.ModelsApi
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Models of an LM Studio server, from its REST API `api/v0/models`, which tells each model's context length. */
class LmStudioModelsImpl(private val httpClient: HttpClient) : ModelsApi {
  @Serializable private class Models(val data: List<Model>)
  /**
   * A model without max_context_length decodes with null, which is passed on as an unknown context
   * length.
   */
  @Serializable private class Model(val id: String, @SerialName("max_context_length") val maxContextLength: Int? = null)

  override suspend fun models(): List<ModelsApi.ModelId> =
    httpClient.get("api/v0/models").body<Models>().data.map { ModelsApi.ModelId(it.id) }

  /**
   * The id is path-encoded, so characters not allowed in a URL path are escaped.
   */
  override suspend fun model(modelId: String): ModelsApi.ModelDetails =
    httpClient.get("api/v0/models/${modelId.encodeURLPathPart()}").body<Model>().let { ModelsApi.ModelDetails(it.id, it.maxContextLength) }
}
