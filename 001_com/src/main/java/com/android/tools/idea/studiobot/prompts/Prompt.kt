package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

/** What is sent to a model: the [messages] in order, and the [functions] the model may call. */
interface Prompt {
  val messages: List<Message>
  val functions: List<Function>
  val functionCallingMode: FunctionCallingMode

  /** A part of a message; [filesUsed] are the files its content was taken from. */
  sealed interface Chunk {
    val filesUsed: List<VirtualFile>
  }

  data class TextChunk(val text: String, override val filesUsed: List<VirtualFile>) : Chunk

  data class CodeChunk(val code: String, val language: Language, override val filesUsed: List<VirtualFile>) : Chunk

  class BlobChunk(
    val data: ByteArray,
    val mimeType: MimeType,
    val citationSources: List<Citation>,
    val extraData: Map<String, Any?>,
  ) : Chunk {
    override val filesUsed: List<VirtualFile> get() = emptyList()
  }

  sealed interface Message {
    val chunks: List<Chunk>
  }

  data class SystemMessage(override val chunks: List<Chunk>) : Message

  data class UserMessage(override val chunks: List<Chunk>) : Message

  data class ModelMessage(override val chunks: List<Chunk>) : Message

  /** Context for the conversation: text, and the whole [files]. */
  data class ContextMessage(override val chunks: List<Chunk>, val files: List<ContextFile>) : Message

  /** The model called a function. */
  data class FunctionCallMessage(val call: Content.FunctionCall) : Message {
    override val chunks: List<Chunk> get() = emptyList()
  }

  /** What the function [name] answered. */
  data class FunctionResponseMessage(val name: String, val response: String) : Message {
    override val chunks: List<Chunk> get() = emptyList()
  }

  /** The [content] of [virtualFile], with the [range] of interest if any. */
  data class ContextFile(
    val virtualFile: VirtualFile,
    val content: String,
    val attachedByUser: Boolean = false,
    val range: TextRange? = null,
  )

  data class Function(val name: String, val description: String, val parameters: List<FunctionParameter>)

  data class FunctionParameter(val name: String, val type: FunctionParameterType, val description: String, val required: Boolean)

  sealed interface FunctionParameterType {
    object String : FunctionParameterType
    object Integer : FunctionParameterType
    object Number : FunctionParameterType
    object Boolean : FunctionParameterType
    /** A value of [type] limited to [values]. */
    data class Enum(val type: FunctionParameterType, val values: List<kotlin.String>) : FunctionParameterType
    /** A list of values of [items]. */
    data class Array(val items: FunctionParameterType) : FunctionParameterType

    /** This type as a JSON schema, the form the model APIs take function parameters in. */
    fun jsonSchema(): Map<kotlin.String, Any> = when (this) {
      String -> mapOf("type" to "string")
      Integer -> mapOf("type" to "integer")
      Number -> mapOf("type" to "number")
      Boolean -> mapOf("type" to "boolean")
      is Enum -> type.jsonSchema() + ("enum" to values)
      is Array -> mapOf("type" to "array", "items" to items.jsonSchema())
    }
  }

  enum class FunctionCallingMode { AUTO }
}
