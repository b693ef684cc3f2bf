package com.google.aiplugin.mcp.config

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The HTTP client that talks to MCP servers and their authorization servers, reading and writing JSON. */
@Service(Service.Level.APP)
class McpHttpClient {
  val client: HttpClient = HttpClient(CIO) {
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
  }

  companion object {
    fun getInstance(): McpHttpClient = service()
  }
}
