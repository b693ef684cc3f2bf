// Stand-in for a local model server (Ollama, LM Studio or any OpenAI-compatible one) and the Gemini API, answering from the request alone.
package com.android.sml.host.localserver

import com.android.sml.host.aida.AidaServiceStandIn
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serves on localhost:[port] (0 takes a free port) the models named in the system property
 * `sml.localModelServer.models` (comma-separated; `local-model` if unset), through Ollama's
 * `api/tags` and `api/show`, LM Studio's `api/v0/models[/id]` and the OpenAI-compatible
 * `v1/models[/id]` and `v1/chat/completions` (whole, or streamed as server-sent events); and, for
 * any model, the Gemini API's `v1beta/models/<model>:generateContent` and
 * `:streamGenerateContent?alt=sse`, which refuse a request without an API key (`x-goog-api-key`
 * header or `key` parameter): 403 with none, 400 with a blank one. Each request is logged to
 * standard error.
 *
 * A chat answer repeats the last user message, then that message again in a fenced code block
 * with one comment line added; where the request offers tools and the message reads
 * `/<tool name> {json args}`, the answer is that tool call (for the Gemini API, only where that
 * message is the last one). An unknown model is a 404.
 */
class LocalModelServer(port: Int) : AutoCloseable {
  private val models = System.getProperty("sml.localModelServer.models", "local-model").split(',').map { it.trim() }.filter { it.isNotEmpty() }

  private val server = embeddedServer(CIO, port = port, host = "localhost") {
    intercept(ApplicationCallPipeline.Monitoring) { System.err.println("[local model server] ${context.request.httpMethod.value} ${context.request.uri}") }
    routing {
      get("/api/tags") { call.json(mapOf("models" to models.map { mapOf("name" to it, "model" to it, "size" to 0) })) }
      post("/api/show") {
        known(call, body(call)["model"]?.jsonPrimitive?.content) {
          mapOf("model_info" to mapOf("general.architecture" to "echo", "echo.context_length" to CONTEXT_LENGTH), "capabilities" to listOf("completion", "tools"))
        }
      }
      get("/api/v0/models") { call.json(mapOf("object" to "list", "data" to models.map(::lmStudioModel))) }
      get("/api/v0/models/{id...}") { known(call, call.parameters.getAll("id")?.joinToString("/"), ::lmStudioModel) }
      get("/v1/models") { call.json(mapOf("object" to "list", "data" to models.map(::openAiModel))) }
      get("/v1/models/{id...}") { known(call, call.parameters.getAll("id")?.joinToString("/"), ::openAiModel) }
      post("/v1/chat/completions") { chat(call) }
      post("/v1beta/models/{target}") { gemini(call) }
    }
  }.start(wait = false)

  /** The port it listens on. */
  val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }

  override fun close() = server.stop(0, 1000)

  private fun lmStudioModel(id: String) = mapOf("id" to id, "object" to "model", "type" to "llm", "state" to "loaded", "max_context_length" to CONTEXT_LENGTH)

  private fun openAiModel(id: String) = mapOf("id" to id, "object" to "model", "created" to 0, "owned_by" to "local")

  private suspend fun body(call: ApplicationCall) = Json.parseToJsonElement(call.receiveText()).jsonObject

  /** Answers with what [answer] returns for a served [model] (null where it has answered itself), or a 404. */
  private suspend fun known(call: ApplicationCall, model: String?, answer: suspend (String) -> Any?) =
    if (model in models) answer(model!!)?.let { call.json(it) } ?: Unit else call.json(mapOf("error" to mapOf("message" to "model '$model' not found")), HttpStatusCode.NotFound)

  private suspend fun chat(call: ApplicationCall) {
    val request = body(call)
    known(call, request["model"]?.jsonPrimitive?.content) { model ->
      val user = request["messages"]?.jsonArray?.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.content == "user" }?.jsonObject?.get("content")
        ?.let { c -> if (c is JsonArray) c.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.content.orEmpty() } else c.jsonPrimitive.content }.orEmpty()
      val tools = request["tools"]?.jsonArray?.mapNotNull { it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.content }.orEmpty()
      val (answer, named) = reply(model, user, tools)
      val toolCall = named?.let { mapOf("index" to 0, "id" to "call_0", "type" to "function", "function" to mapOf("name" to it[1], "arguments" to it[2].ifEmpty { "{}" })) }
      val finish = if (toolCall != null) "tool_calls" else "stop"
      val head = mapOf("id" to "chatcmpl-${System.nanoTime()}", "created" to System.currentTimeMillis() / 1000, "model" to model)
      if (request["stream"]?.jsonPrimitive?.content != "true") {
        val message = mapOf("role" to "assistant", "content" to answer.takeIf { toolCall == null }, "refusal" to null) + listOfNotNull(toolCall).map { "tool_calls" to listOf(it) }
        return@known head + mapOf("object" to "chat.completion", "choices" to listOf(mapOf("index" to 0, "message" to message, "logprobs" to null, "finish_reason" to finish)))
      }
      val deltas = if (toolCall != null) listOf(mapOf("tool_calls" to listOf(toolCall))) else Regex("""\s*\S+\s*""").findAll(answer).map { mapOf("content" to it.value) }.toList()
      val chunks = (deltas.map { it to null } + (emptyMap<String, Any>() to finish)).map { (delta, end) ->
        head + mapOf("object" to "chat.completion.chunk", "choices" to listOf(mapOf("index" to 0, "delta" to mapOf("role" to "assistant") + delta, "finish_reason" to end)))
      }
      call.respondTextWriter(ContentType.Text.EventStream) {
        for (chunk in chunks) { write("data: ${toJson(chunk)}\n\n"); flush() }
        write("data: [DONE]\n\n")
      }
      null
    }
  }

  /** The answer of [model] to [user]: the text, and the name and arguments of the one of [tools] that [user] calls, if any. */
  private fun reply(model: String, user: String, tools: List<String>) =
    "${AidaServiceStandIn.withoutFencedBlocks(user)}\n\n```\n// Answered by $model\n${user.lines().filterNot { it.trimStart().startsWith("```") }.joinToString("\n")}\n```" to
    Regex("""/(\S+)\s*(\{.*})?\s*""", RegexOption.DOT_MATCHES_ALL).matchEntire(user.trim())?.groupValues?.takeIf { it[1] in tools }

  private suspend fun gemini(call: ApplicationCall) {
    val key = call.request.headers["x-goog-api-key"] ?: call.request.queryParameters["key"]
    if (key.isNullOrBlank()) {
      val (status, reason) = if (key == null) HttpStatusCode.Forbidden to "PERMISSION_DENIED" else HttpStatusCode.BadRequest to "INVALID_ARGUMENT"
      return call.json(mapOf("error" to mapOf("code" to status.value, "message" to "A valid API key is required.", "status" to reason)), status)
    }
    val (model, method) = call.parameters["target"].orEmpty().split(':').let { it[0] to it.getOrNull(1) }
    if (method != "generateContent" && method != "streamGenerateContent") return call.json(mapOf("error" to mapOf("code" to 404, "status" to "NOT_FOUND")), HttpStatusCode.NotFound)
    val request = body(call)
    val contents = request["contents"]?.jsonArray.orEmpty().map { it.jsonObject }
    fun text(c: JsonObject) = c["parts"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.content }.joinToString("")
    val user = contents.lastOrNull { it["role"]?.jsonPrimitive?.content == "user" && text(it).isNotEmpty() }
    val tools = request["tools"]?.jsonArray.orEmpty().flatMap { it.jsonObject["functionDeclarations"]?.jsonArray.orEmpty() }.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.content }
    val (answer, named) = reply(model, user?.let(::text).orEmpty(), if (user != null && user == contents.last()) tools else emptyList())
    val parts = if (named != null) listOf(listOf(mapOf("functionCall" to mapOf("name" to named[1], "args" to Json.parseToJsonElement(named[2].ifEmpty { "{}" })))))
    else if (method == "generateContent") listOf(listOf(mapOf("text" to answer))) else Regex("""\s*\S+\s*""").findAll(answer).map { listOf(mapOf("text" to it.value)) }.toList()
    val responses = parts.mapIndexed { i, p ->
      mapOf("candidates" to listOf(mapOf("content" to mapOf("role" to "model", "parts" to p), "index" to 0) + listOfNotNull(("finishReason" to "STOP").takeIf { i == parts.lastIndex })), "modelVersion" to model)
    }
    if (method == "generateContent") return call.json(responses.single())
    call.respondTextWriter(ContentType.Text.EventStream) { for (r in responses) { write("data: ${toJson(r)}\r\n\r\n"); flush() } }
  }

  private suspend fun ApplicationCall.json(value: Any, status: HttpStatusCode = HttpStatusCode.OK) = respondText(toJson(value).toString(), ContentType.Application.Json, status)

  private fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is JsonElement -> v
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
    is List<*> -> JsonArray(v.map(::toJson))
    else -> error("not JSON: $v")
  }

  companion object {
    /** The context window the served models report. */
    const val CONTEXT_LENGTH = 8192

    /** The system property naming the port the launcher starts the server on. */
    const val PORT_PROPERTY = "sml.localModelServer.port"

    /** Runs the server on the port given as the argument or in [PORT_PROPERTY]. */
    @JvmStatic fun main(args: Array<String>) {
      val server = LocalModelServer(args.firstOrNull()?.toInt() ?: Integer.getInteger(PORT_PROPERTY) ?: error("no port given"))
      println("Local model server on localhost:${server.port}")
      Thread.currentThread().join()
    }
  }
}
