/*
 * Queries an Ollama server for its models. GET api/tags gives the model names that become ids.
 * POST api/show, with a JSON body naming one model, returns its model_info map, from which the
 * context length is picked.
 */
package com.android.studio.ml.backends.local.ollama

import com.android.studio.ml.backends.local.ModelsApi
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Models of an Ollama server, from its own API: `api/tags` lists them, `api/show` tells one (its context length in `model_info`). */
class OllamaModelsImpl(private val httpClient: HttpClient) : ModelsApi {
  @Serializable private class Tags(val models: List<Tag>)
  @Serializable private class Tag(val model: String)
  /**
   * model_info defaults to empty when the response lacks it, so the context length then comes out
   * null.
   */
  @Serializable private class Show(@SerialName("model_info") val modelInfo: Map<String, JsonElement> = emptyMap())

  override suspend fun models(): List<ModelsApi.ModelId> =
    httpClient.get("api/tags").body<Tags>().models.map { ModelsApi.ModelId(it.model) }

  override suspend fun model(modelId: String): ModelsApi.ModelDetails {
    val show = httpClient.post("api/show") {
      contentType(ContentType.Application.Json)
      setBody(buildJsonObject { put("model", modelId) })
    }.body<Show>()
    // The id returned is the one asked for. The first model_info key ending in .context_length is
    // taken, whatever its prefix; for example, a "llama.context_length" of 8192 gives 8192, and a
    // missing entry or a non-integer value gives null.
    return ModelsApi.ModelDetails(modelId, show.modelInfo.entries.firstOrNull { it.key.endsWith(".context_length") }?.value?.jsonPrimitive?.intOrNull)
  }
}
