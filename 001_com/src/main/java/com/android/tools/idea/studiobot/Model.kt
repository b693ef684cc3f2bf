package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

/** A model that answers prompts. */
interface Model {
  fun config(): ModelConfig

  fun generateContent(prompt: Prompt, config: GenerationConfig = GenerationConfig()): Flow<Content>

  /**
   * Code in [language] for [prompt]: one text per candidate, [GenerationConfig.n] answers asked one by one. An answer's
   * texts are joined with each code fence on a line of its own; its code is the content of its first fenced block, else
   * the whole answer, cut before the first of [GenerationConfig.stopSequences] that it holds and a line break ahead of it.
   */
  suspend fun generateCode(prompt: Prompt, language: MimeType, config: GenerationConfig): List<Content> = List(config.n) {
    val answer = generateContent(prompt, config.copy(n = 1)).toList().map { it.text }.fold("") { text, piece ->
      text + (if (text.isNotEmpty() && !text.endsWith("\n") && (piece.startsWith("```") || text.endsWith("```"))) "\n" else "") + piece
    }
    val code = Regex("^```[^\n]*\n(.*?)\n```", setOf(RegexOption.MULTILINE, RegexOption.DOT_MATCHES_ALL)).find(answer)?.groupValues?.get(1) ?: answer
    Content.TextContent(config.stopSequences.fold(code) { text, stop -> text.substringBefore("\n$stop").substringBefore(stop) })
  }
}

/** What a model accepts and produces; [linksSanitized] means links in its answers are safe to show. */
data class ModelConfig(
  val supportedBlobTypes: Set<MimeType>,
  val maxInputTokens: Int,
  val maxOutputTokens: Int,
  val suggestionsSupported: Boolean,
  val linksSanitized: Boolean = false,
)

/** How one answer is generated: [n] candidates, streamed or whole, ending at any of [stopSequences]. */
data class GenerationConfig(
  val includeCitations: Boolean = true,
  val stream: Boolean = true,
  val isToolCall: Boolean = false,
  val n: Int = 1,
  val stopSequences: List<String> = emptyList(),
  val metadata: Map<String, Any> = emptyMap(),
)

/** Whether the model takes images and other blobs besides text. */
fun Model.isMultiModal(): Boolean = config().supportedBlobTypes.isNotEmpty()
