package com.android.tools.idea.studiobot

import com.intellij.openapi.util.TextRange

/** One piece of a model's answer. */
sealed class Content {
  /** The text of the answer; none but in [TextContent]. */
  open val text: String get() = ""

  /** Text or markdown; [metadata] carries provider data such as `SML_METADATA` and `IS_VERIFIED_RESPONSE`. */
  data class TextContent(
    override val text: String,
    val citations: List<Citation> = emptyList(),
    val metadata: Map<String, Any> = emptyMap(),
    val actions: List<ActionItem> = emptyList(),
    val fileUsage: FileUsage = FileUsage(),
  ) : Content()

  /** The model asks to call function [name] with [args]; [tool] is the tool that runs it, once known, and [handler] its handler of this call. */
  data class FunctionCall(val name: String, val args: Map<String, Any?>, val tool: Any? = null, val handler: Any? = null) : Content()

  /** What the function of [call] answered. */
  data class FunctionCallResponse(val call: FunctionCall, val response: String) : Content()
}

/** An action offered with an answer. */
sealed class ActionItem {
  class Button(val text: String, val onClick: () -> Unit) : ActionItem()
}

enum class CitationAction { CITE, BLOCK }

/** A source that part ([range]) of an answer recites; [CitationAction.BLOCK] withholds that part. */
sealed class Citation {
  abstract val range: TextRange
  abstract val action: CitationAction

  data class Web(val url: String?, override val range: TextRange = TextRange.EMPTY_RANGE, override val action: CitationAction = CitationAction.CITE) : Citation()
  data class RemoteRepository(val repositoryUrl: String, val filePath: String, override val range: TextRange = TextRange.EMPTY_RANGE, override val action: CitationAction = CitationAction.CITE) : Citation()
  data class LocalFile(val filePath: String, override val range: TextRange = TextRange.EMPTY_RANGE, override val action: CitationAction = CitationAction.CITE) : Citation()
}

/** The paths of the files an answer was made from. */
data class FileUsage(val files: Set<String> = emptySet()) {
  fun isEmpty(): Boolean = files.isEmpty()

  operator fun plus(other: FileUsage): FileUsage = FileUsage(files + other.files)
}

/** Binary data, such as an image, of type [mimeType]. */
class Blob(val data: ByteArray, val mimeType: MimeType)
