package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

/** A model that answers prompts. */
interface Model {
  fun config(): ModelConfig

  fun generateContent(prompt: Prompt, config: GenerationConfig = GenerationConfig()): Flow<Content>

  /** Code in [language] for [prompt]: one text per candidate, here the answer's texts joined. */
  suspend fun generateCode(prompt: Prompt, language: MimeType, config: GenerationConfig): List<Content> =
    listOf(Content.TextContent(generateContent(prompt, config).toList().joinToString("") { it.text }))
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
