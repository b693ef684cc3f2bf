/*
 * Connects the LlmService interface to the StudioBot model for one project. Chat queries return a
 * flow of formatted strings, and code generation returns one text per sample. Both entry points
 * first require context sharing to be enabled for the project, otherwise check throws
 * IllegalStateException, and then call the model on the IO dispatcher. The companion gives the
 * per-project instance lookup plus helpers for building a request and rendering response chunks.
 */
package com.android.studio.ml.api

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlGenerationRequest
import com.android.studio.ml.bot.toChunk
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.parse.MimeType
import com.android.studio.ml.bot.parse.fromLanguage
import com.android.studio.ml.bot.parse.markdownLanguageName
import com.android.studio.ml.prompting.lastUserMessage
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.prompting.smlConversationHistory
import com.android.studio.ml.prompting.systemMessage
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.LlmService
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.SafePrompt
import com.google.common.annotations.VisibleForTesting
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.jetbrains.kotlin.idea.KotlinLanguage

@Service(Service.Level.PROJECT)
class LlmServiceImpl(val project: Project) : LlmService {
  /**
   * Each model item becomes a chunk tied to the last user message's query text and is then
   * rendered by makeStringRepresentation; the map steps run lazily when the returned flow is
   * collected.
   */
  override suspend fun sendQuery(prompt: SafePrompt, source: StudioBot.RequestSource): Flow<String> {
    check(service<StudioBotAppSettings>().isContextSharingEnabled(project)) {
      "User has not enabled context sharing. This setting must be checked before calling sendChatQuery."
    }
    return withContext(Dispatchers.IO) {
      val query = lastUserMessage(prompt).queryString()
      StudioBot.getInstance().model(project).generateContent(prompt).map { it.toChunk(query) }.map { chunk ->
        makeStringRepresentation(chunk)
      }
    }
  }

  override suspend fun generateCode(prompt: SafePrompt, nSamples: Int, language: Language): List<String> {
    check(service<StudioBotAppSettings>().isContextSharingEnabled(project)) {
      "User has not enabled context sharing. This setting must be checked before calling generateCode."
    }

    // Any language other than Java or Kotlin throws here, before the model is reached.
    check(language == JavaLanguage.INSTANCE || language == KotlinLanguage.INSTANCE) {
      "Code generation is only supported for Java & Kotlin"
    }

    val response = withContext(Dispatchers.IO) {
      val model = StudioBot.getInstance().model(project)
      // The request only carries the values into the call below; if fromLanguage gives null, the
      // !! there throws a NullPointerException.
      val request = SmlGenerationRequest(prompt, expectedSamples = nSamples, outputLanguage = MimeType.fromLanguage(language))
      model.generateCode(request.prompt, request.outputLanguage!!, GenerationConfig(n = request.expectedSamples))
    }

    // Keeps only each sample's text, in the order the model returned them.
    return response.map { it.text }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): LlmServiceImpl {
      return project.service<LlmServiceImpl>()
    }

    /**
     * Builds a one-shot, non-streaming request; a prompt without a system message gets empty
     * instructions.
     */
    @VisibleForTesting
    fun makeSmlRequest(prompt: SafePrompt) = SmlConversation.Request(
      queryString = lastUserMessage(prompt).queryString(),
      history = prompt.smlConversationHistory(),
      initialInstructions = systemMessage(prompt)?.queryString() ?: "",
      stream = false,
    )

    /**
     * Code chunks become fenced markdown blocks tagged with the language's markdown name, untagged
     * when unknown; errors, comma-joined citations and blocked code get fixed prefixes or text;
     * other chunks pass through as plain text.
     */
    @VisibleForTesting fun makeStringRepresentation(chunk: SmlConversation.ResponseChunk) = when (chunk) {
      is SmlConversation.CodeChunk -> """
```${chunk.language?.markdownLanguageName() ?: ""}
${chunk.text}
```
      """.trimIndent()

      is SmlConversation.ErrorChunk -> "ERROR: ${chunk.error.message}"
      is SmlConversation.CitationsChunk -> "CITATIONS: ${chunk.citationUrls.joinToString(",")}"
      is SmlConversation.BlockedCodeChunk -> "Code snippet blocked."
      else -> chunk.text
    }
  }
}
