package com.android.studio.ml.backends.local

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Lists the models a server holds and tells one model's details. */
interface ModelsApi {
  suspend fun models(): List<ModelId>
  suspend fun model(modelId: String): ModelDetails

  data class ModelId(val id: String)

  /** [contextLength] is null where the server does not tell it. */
  data class ModelDetails(val id: String, val contextLength: Int?)
}

/** A JSON client for the server at [baseUrl]: request paths resolve against it, and an error status throws. */
fun createHttpClient(baseUrl: String): HttpClient = HttpClient(CIO) {
  expectSuccess = true
  install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
  defaultRequest { url("$baseUrl/") }
}
