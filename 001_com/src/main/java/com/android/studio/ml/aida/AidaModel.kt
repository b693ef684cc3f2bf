/*
 * Builds one conversation request from the prompt's messages and function declarations, sends it
 * under the chat deadline, then walks the streamed replies. Text replies pass through a
 * ConversationPostProcessor and bufferedSegments before becoming TextContent, while function calls
 * are held back and emitted last. Everything runs on the IO dispatcher; cancellation passes
 * through unchanged.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.labs.aida.proto.ConversationMessage
import com.google.labs.aida.proto.ConversationMessage.Role
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.FunctionDeclaration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Chat with the remote model service: the prompt goes as one conversation request; the streamed
 * answer comes back regrouped into whole paragraphs and code blocks, then its citations, then the
 * functions it calls. A failed call ends the flow with a [com.android.tools.idea.studiobot.StatusRuntimeException].
 */
class AidaModel : Model {
  override fun config() = ModelConfig(supportedBlobTypes = emptySet(), maxInputTokens = 32_768, maxOutputTokens = 8192, suggestionsSupported = false)

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val processor = ConversationPostProcessor()
    // Calls are collected here rather than emitted, so they come after all text and citations.
    val calls = mutableListOf<Content>()
    val responses = AidaEndpoint.getInstance().blockingStub
      .withDeadlineAfter(CHAT_STREAM_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      .doConversation(request(prompt))
    flow {
      for (response in responses) {
        // Args arrive as a JSON string that must parse to an object, else the cast throws and the
        // flow fails through catch; value() turns it into plain maps, lists and primitives.
        if (response.hasFunctionCall()) calls += Content.FunctionCall(response.functionCall.name, (Json.parseToJsonElement(response.functionCall.args) as JsonObject).value() as Map<String, Any?>)
        else processor.toChunk(response)?.let { emit(it) }
      }
    }.bufferedSegments().collect { emit(it.toContent()) }
    // This is asked only after every reply has passed through the processor; null means no
    // citations chunk is emitted.
    processor.citations()?.let { emit(it.toContent()) }
    calls.forEach { emit(it) }
  }.catch { throw if (it is CancellationException) it else it.asStatusRuntimeException() }.flowOn(Dispatchers.IO)

  private fun request(prompt: Prompt): DoConversationRequest =
    DoConversationRequest.newBuilder()
      .setMetadata(AidaProtoUtils.metadata(SessionIdProvider.sessionId))
      .addAllMessages(prompt.messages.map { it.toProto() })
      .addAllFunctions(prompt.functions.map { f ->
        val properties = f.parameters.associate { it.name to it.type.schema() + ("description" to it.description) }
        // Gives a JSON-schema object, e.g. one required parameter q yields {type: object,
        // properties: {q: {type: <type>, description: ...}}, required: [q]}.
        val parameters = mapOf("type" to "object", "properties" to properties, "required" to f.parameters.filter { it.required }.map { it.name })
        FunctionDeclaration.newBuilder().setName(f.name).setDescription(f.description).setParameters(parameters.json().toString()).build()
      })
      .build()

  /**
   * Enums take their underlying type's schema plus their values. Other types use their class's
   * lowercased simple name as the type, and arrays add their items' schema recursively.
   */
  private fun Prompt.FunctionParameterType.schema(): Map<String, Any?> =
    if (this is Prompt.FunctionParameterType.Enum) type.schema() + ("enum" to values)
    else mapOf("type" to javaClass.simpleName.lowercase()) + ((this as? Prompt.FunctionParameterType.Array)?.let { mapOf("items" to it.items.schema()) } ?: emptyMap())

  /** Context files go with their message's text, each cut to [MAX_CHARS_PER_CONTEXT_FILE]. */
  private fun Prompt.Message.toProto(): ConversationMessage {
    val parts = chunks.mapNotNull {
      when (it) {
        is Prompt.TextChunk -> it.text
        is Prompt.CodeChunk -> "```${it.language.id.lowercase()}\n${it.code}\n```"
        is Prompt.BlobChunk -> null
      }
    }
    // Each context file is appended after the message's own parts, as its path followed by a
    // fenced block.
    val files = (this as? Prompt.ContextMessage)?.files.orEmpty().map { "${it.virtualFile.path}\n```\n${it.content.take(MAX_CHARS_PER_CONTEXT_FILE)}\n```" }
    val message = ConversationMessage.newBuilder().setText((parts + files).joinToString("\n"))
    when (this) {
      is Prompt.SystemMessage -> message.role = Role.SYSTEM
      is Prompt.ModelMessage -> message.role = Role.MODEL
      is Prompt.UserMessage, is Prompt.ContextMessage -> message.role = Role.USER
      is Prompt.FunctionCallMessage -> message.setRole(Role.MODEL).functionCall = FunctionCall.newBuilder().setName(call.name).setArgs(call.args.json().toString()).build()
      is Prompt.FunctionResponseMessage -> message.setRole(Role.FUNCTION).setText(response).functionCall = FunctionCall.newBuilder().setName(name).build()
    }
    return message.build()
  }

  private fun SmlConversation.ResponseChunk.toContent(): Content.TextContent {
    // Every chunk carries its SmlMetadata and whether it is a verified text chunk, under these two
    // keys.
    val metadata = mapOf("SML_METADATA" to metadata, "IS_VERIFIED_RESPONSE" to (this is SmlConversation.TextChunk && verified))
    return when (this) {
      is SmlConversation.CodeChunk -> Content.TextContent("```${language?.value?.substringAfter('/').orEmpty()}\n${text.removeSuffix("\n")}\n```", metadata = metadata)
      is SmlConversation.BlockedCodeChunk -> Content.TextContent("", listOf(Citation.Web(null, action = CitationAction.BLOCK)), metadata)
      is SmlConversation.CitationsChunk -> Content.TextContent("", citations, metadata)
      else -> Content.TextContent(text, metadata = metadata)
    }
  }

  private fun JsonElement.value(): Any? = when (this) {
    is JsonObject -> mapValues { it.value.value() }
    is JsonArray -> map { it.value() }
    is JsonNull -> null
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
  }

  private fun Any?.json(): JsonElement = when (this) {
    // Map keys are turned into strings, numbers and booleans keep their JSON kind, and anything
    // else is written as its toString.
    null -> JsonNull
    is Map<*, *> -> JsonObject(entries.associate { "${it.key}" to it.value.json() })
    is Iterable<*> -> JsonArray(map { it.json() })
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
  }
}
