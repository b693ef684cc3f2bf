/*
 * Turns a Prompt into a JSON request for the Gemini API, posts it, and parses the reply into a
 * flow of Content. The companion's geminiModel() reads the user's API key before any instance
 * exists, then generateContent builds the body with request(), which turns each chunk into a Part
 * through part(). Replies are read into Response and Candidate with the Gson instance and HTTP
 * client that all instances share, and inWholeLines regroups the emitted text.
 */
package com.android.studio.ml.experimental

import com.android.studio.ml.bot.configuration.GeminiApiKeyService
import com.android.studio.ml.util.inWholeLines
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/** The image types the Gemini API reads as inline data. */
val SUPPORTED_BLOB_TYPES: Set<MimeType> = setOf(MimeType.PNG, MimeType.JPEG, MimeType.WEBP, MimeType.HEIC, MimeType.HEIF)

/** One part of a [Message]: text, inline data, a function call or a function's response. */
internal data class Part(
  @SerializedName("text") val text: String? = null,
  @SerializedName("inline_data") val inlineData: InlineData? = null,
  @SerializedName("functionCall") val functionCall: Map<String, Any?>? = null,
  @SerializedName("functionResponse") val functionResponse: Map<String, Any?>? = null,
)

/**
 * A Gemini API model, asked over HTTP at the endpoint in registry key [ENDPOINT_KEY] with the
 * user's API key: `models/<id>:generateContent`, or `:streamGenerateContent?alt=sse` to stream.
 */
class GeminiModel private constructor(private val model: GeminiModels, private val apiKey: String) : Model {
  override fun config() = model.config

  // The flow is cold, so each collection sends a new request; the blocking work runs on the IO
  // dispatcher, and inWholeLines holds text back until lines, and fenced code blocks, are whole.
  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val method = if (config.stream) "streamGenerateContent?alt=sse" else "generateContent"
    // Trimming the trailing slash keeps a base URL that ends in "/" from giving two slashes before
    // "models".
    val request = HttpRequest.newBuilder(URI("${Registry.stringValue(ENDPOINT_KEY).trimEnd('/')}/models/${model.id}:$method"))
      .header("Content-Type", "application/json").header("x-goog-api-key", apiKey)
      .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(request(prompt, config)))).build()
    // The body comes as a stream of lines, read lazily below.
    val response = client.send(request, HttpResponse.BodyHandlers.ofLines())
    // The use block closes the line stream, including when the status check throws; a non-200
    // reply puts its whole body in the exception message.
    response.body().use { lines ->
      if (response.statusCode() != 200) throw IOException("Gemini API error ${response.statusCode()}: ${lines.toList().joinToString("\n")}")
      // With streaming, each "data:" line of the server-sent events is one JSON response, and
      // blank separators and other lines are dropped; without it, the joined lines make one JSON
      // document.
      val bodies = if (config.stream) lines.filter { it.startsWith("data:") }.map { it.removePrefix("data:") }.iterator() else listOf(lines.toList().joinToString("\n")).iterator()
      for (body in bodies) {
        // Only the first candidate is read, and a reply with no candidates, content or parts emits
        // nothing.
        for (part in gson.fromJson(body, Response::class.java).candidates?.firstOrNull()?.content?.parts.orEmpty()) {
          // Empty text parts are skipped.
          part.text?.takeIf { it.isNotEmpty() }?.let { emit(Content.TextContent(it)) }
          // A call whose args are missing or not a map gets an empty map.
          @Suppress("UNCHECKED_CAST")
          part.functionCall?.let { emit(Content.FunctionCall(it["name"] as String, it["args"] as? Map<String, Any?> ?: emptyMap())) }
        }
      }
    }
  }.flowOn(Dispatchers.IO).inWholeLines()

  /** The request body for [prompt]: its messages as contents, its system text as the instruction, its functions as tools. */
  internal fun request(prompt: Prompt, config: GenerationConfig): Map<String, Any> {
    // The chunks of every system message join into one instruction rather than going into
    // contents.
    val system = prompt.messages.filterIsInstance<Prompt.SystemMessage>().flatMap { it.chunks.map(::part) }
    // Context files follow the message's chunks, each as a fenced block headed by its path, and a
    // function's response is sent under the user role with its text wrapped as "result".
    val contents = prompt.messages.mapNotNull { m ->
      when (m) {
        is Prompt.SystemMessage -> null
        is Prompt.UserMessage -> Message("user", m.chunks.map(::part))
        is Prompt.ContextMessage -> Message("user", m.chunks.map(::part) + m.files.map { Part("${it.virtualFile.path}:\n```\n${it.content}\n```") })
        is Prompt.ModelMessage -> Message("model", m.chunks.map(::part))
        is Prompt.FunctionCallMessage -> Message("model", listOf(Part(functionCall = mapOf("name" to m.call.name, "args" to m.call.args))))
        is Prompt.FunctionResponseMessage -> Message("user", listOf(Part(functionResponse = mapOf("name" to m.name, "response" to mapOf("result" to m.response)))))
      }
    }
    // Each parameter becomes its type's JSON schema plus its description, and the required list
    // names only parameters marked required.
    val declarations = prompt.functions.map { f ->
      val properties = f.parameters.associate { p -> p.name to p.type.jsonSchema() + ("description" to p.description) }
      mapOf("name" to f.name, "description" to f.description, "parameters" to mapOf("type" to "object", "properties" to properties, "required" to f.parameters.filter { it.required }.map { it.name }))
    }
    // An empty system instruction or function list maps to null and is left out of the body by
    // listOfNotNull.
    return listOfNotNull(
      "contents" to contents,
      ("systemInstruction" to Message("system", system)).takeIf { system.isNotEmpty() },
      ("tools" to listOf(mapOf("functionDeclarations" to declarations))).takeIf { declarations.isNotEmpty() },
      "generationConfig" to mapOf("maxOutputTokens" to model.config.maxOutputTokens, "stopSequences" to config.stopSequences),
    ).toMap()
  }

  // A code chunk becomes a fence named by the lowercased language id, and a blob becomes base64
  // data under its base MIME type.
  private fun part(chunk: Prompt.Chunk) = when (chunk) {
    is Prompt.TextChunk -> Part(chunk.text)
    is Prompt.CodeChunk -> Part("```${chunk.language.id.lowercase()}\n${chunk.code}\n```")
    is Prompt.BlobChunk -> Part(inlineData = InlineData(Base64.getEncoder().encodeToString(chunk.data), chunk.mimeType.base().value))
  }

  // Gson fills this field by its name, so it must match the API's JSON key.
  private class Response(val candidates: List<Candidate>?)

  private class Candidate(val content: Message?)

  companion object {
    /** Registry key of the Gemini API's base URL. */
    const val ENDPOINT_KEY = "com.android.studio.ml.experimental.gemini.endpoint"

    /**
     * One HTTP client and one Gson serve every model.
     */
    private val client = HttpClient.newHttpClient()
    private val gson = Gson()

    /** The [model] reached with the user's API key; an [IOException] when none is entered. */
    @Throws(IOException::class)
    fun geminiModel(model: GeminiModels) =
      GeminiModel(model, GeminiApiKeyService.getInstance().apiKey ?: throw IOException("No Gemini API key is set"))
  }
}
