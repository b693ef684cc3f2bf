/*
 * Turns a Prompt into an OpenAI chat completion request and the reply into Content. params builds
 * the messages and tools. generateContent sends the request either streamed through chunks or as
 * one call, and emits text as it arrives. It gathers tool calls by index and emits them as
 * function calls only after all text, and the whole flow then passes through inWholeLines.
 */
package com.android.studio.ml.backends.openai

import com.android.studio.ml.backends.ChatApi
import com.android.studio.ml.util.inWholeLines
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.client.OpenAIClientAsync
import com.openai.core.JsonValue
import com.openai.core.jsonMapper
import com.openai.core.http.AsyncStreamResponse
import com.openai.models.FunctionDefinition
import com.openai.models.FunctionParameters
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam
import com.openai.models.chat.completions.ChatCompletionChunk
import com.openai.models.chat.completions.ChatCompletionCreateParams
import com.openai.models.chat.completions.ChatCompletionFunctionTool
import com.openai.models.chat.completions.ChatCompletionMessageFunctionToolCall
import com.openai.models.chat.completions.ChatCompletionToolMessageParam
import java.util.Optional
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.await

/**
 * Chat over the OpenAI chat completions API. Only the prompt's functions for which [isToolEssential]
 * holds are offered to the model; a call is answered as a [Content.FunctionCall], whose name also
 * serves as the call's id.
 */
class OpenAiChatImpl(private val client: OpenAIClientAsync, private val isToolEssential: (Prompt.Function) -> Boolean) : ChatApi {

  override fun generateContent(modelId: String, prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val params = params(modelId, prompt, config)
    // Tool calls are kept in a map sorted by their index. Fragments of one call spread over
    // several chunks append to the same name and argument builders, and calls are emitted in index
    // order.
    val calls = sortedMapOf<Long, Pair<StringBuilder, StringBuilder>>()
    if (config.stream) {
      chunks(params).collect { chunk ->
        for (delta in chunk.choices().map { it.delta() }) {
          // Empty content fragments are skipped, so no empty TextContent is emitted.
          delta.content().orElse("").takeIf { it.isNotEmpty() }?.let { emit(Content.TextContent(it)) }
          for (call in delta.toolCalls().orElse(emptyList())) {
            // For example, chunks at index 0 carrying name "read", then arguments "{\"pa" and
            // "th\":1}", build the name "read" and the arguments {"path":1}.
            val (name, args) = calls.getOrPut(call.index()) { StringBuilder() to StringBuilder() }
            call.function().ifPresent { f -> f.name().ifPresent { name.append(it) }; f.arguments().ifPresent { args.append(it) } }
          }
        }
      }
    }
    else {
      // Without streaming, only the first choice's message is read.
      val message = client.chat().completions().create(params).await().choices().first().message()
      message.content().orElse("").takeIf { it.isNotEmpty() }?.let { emit(Content.TextContent(it)) }
      // Tool calls that are not function calls are dropped; the remaining ones are keyed 0, 1, 2…
      // in order.
      message.toolCalls().orElse(emptyList()).mapNotNull { it.function().orElse(null)?.function() }.forEachIndexed { i, f ->
        calls[i.toLong()] = StringBuilder(f.name()) to StringBuilder(f.arguments())
      }
    }
    // This runs only once the whole reply has been read, so every function call follows all the
    // text.
    for ((name, args) in calls.values) {
      // Empty arguments are parsed as an empty object "{}", giving an empty argument map.
      @Suppress("UNCHECKED_CAST")
      emit(Content.FunctionCall(name.toString(), jsonMapper().readValue(args.ifEmpty { "{}" }.toString(), Map::class.java) as Map<String, Any?>))
    }
  }.inWholeLines()

  /**
   * Bridges the client's callback stream into a Flow. Each chunk is offered to the channel,
   * completion closes the channel with the error if there is one, and cancelling the collector
   * closes the stream. The unlimited buffer means trySend never fails for lack of room.
   */
  private fun chunks(params: ChatCompletionCreateParams): Flow<ChatCompletionChunk> = callbackFlow {
    val stream = client.chat().completions().createStreaming(params)
    stream.subscribe(object : AsyncStreamResponse.Handler<ChatCompletionChunk> {
      override fun onNext(value: ChatCompletionChunk) { trySend(value) }
      override fun onComplete(error: Optional<Throwable>) { close(error.orElse(null)) }
    })
    awaitClose { stream.close() }
  }.buffer(Channel.UNLIMITED)

  private fun params(modelId: String, prompt: Prompt, config: GenerationConfig): ChatCompletionCreateParams {
    // n, the number of choices requested, comes from config.
    val builder = ChatCompletionCreateParams.builder().model(modelId).n(config.n.toLong())
    // Stop sequences are set only when any are given.
    if (config.stopSequences.isNotEmpty()) builder.stop(ChatCompletionCreateParams.Stop.ofStrings(config.stopSequences))
    // Each prompt message becomes one chat message. A context message becomes a user message: its
    // text, then each file in a fenced block headed by its path, with empty parts dropped and the
    // parts joined by blank lines.
    for (message in prompt.messages) {
      // A function call's name also serves as its tool call id, and a response refers back to it
      // by message.name, so a call and its response pair up only by name.
      when (message) {
        is Prompt.SystemMessage -> builder.addSystemMessage(message.text())
        is Prompt.UserMessage -> builder.addUserMessage(message.text())
        is Prompt.ContextMessage -> builder.addUserMessage(
          (listOf(message.text()) + message.files.map { "${it.virtualFile.path}:\n```\n${it.content}\n```" }).filter { it.isNotEmpty() }.joinToString("\n\n"))
        is Prompt.ModelMessage -> builder.addAssistantMessage(message.text())
        is Prompt.FunctionCallMessage -> builder.addMessage(ChatCompletionAssistantMessageParam.builder().addToolCall(
          ChatCompletionMessageFunctionToolCall.builder().id(message.call.name).function(
            ChatCompletionMessageFunctionToolCall.Function.builder().name(message.call.name).arguments(jsonMapper().writeValueAsString(message.call.args)).build()
          ).build()).build())
        is Prompt.FunctionResponseMessage -> builder.addMessage(ChatCompletionToolMessageParam.builder().toolCallId(message.name).content(message.response).build())
      }
    }
    // Only functions that pass isToolEssential are offered as tools.
    prompt.functions.filter(isToolEssential).forEach { builder.addTool(it.toTool()) }
    return builder.build()
  }

  /**
   * Text and code chunks are joined by newlines, and each code chunk is fenced under its language
   * id in lower case. Blob chunks are left out, so text "Fix" plus code "x" in a language with id
   * "Kotlin" gives "Fix\n```kotlin\nx\n```".
   */
  private fun Prompt.Message.text() = chunks.mapNotNull {
    when (it) {
      is Prompt.TextChunk -> it.text
      is Prompt.CodeChunk -> "```${it.language.id.lowercase()}\n${it.code}\n```"
      is Prompt.BlobChunk -> null
    }
  }.joinToString("\n")

  private fun Prompt.Function.toTool(): ChatCompletionFunctionTool {
    // Each parameter maps to its type's schema, with a description entry added only when the
    // description is non-empty.
    val properties = parameters.associate { p -> p.name to (p.type.jsonSchema() + (if (p.description.isEmpty()) emptyMap() else mapOf("description" to p.description))) }
    // The top-level schema is an object whose required list names only the parameters marked
    // required.
    val schema = mapOf("type" to "object", "properties" to properties, "required" to parameters.filter { it.required }.map { it.name })
    // The schema's entries are converted with JsonValue.from and passed as FunctionParameters'
    // additional properties.
    return ChatCompletionFunctionTool.builder().function(
      FunctionDefinition.builder().name(name).description(description)
        .parameters(FunctionParameters.builder().additionalProperties(schema.mapValues { JsonValue.from(it.value) }).build()).build()
    ).build()
  }
}
