package com.android.studio.ml.demo

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.parse.LanguageRecognizer
import com.android.studio.ml.bot.parse.markdownLanguageName
import com.android.studio.ml.bot.toChunk
import com.android.studio.ml.prompting.lastMessage
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.components.service
import kotlin.math.min
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import org.intellij.lang.annotations.Language

/**
 * Wraps a backend model with a per-query response cache. A known query replays its stored chunks.
 * An unknown one streams from the backend and records every chunk with its timing.
 */
class DemoModel(private val backend: Model) : Model {
  override fun config(): ModelConfig {
    // Since we want to be generic, return the 'union' of the possible inputs,
    // and the smallest possible max tokens count.
    return ModelConfig(
      supportedBlobTypes =
        setOf(
          MimeType.JPEG,
          MimeType.PNG,
          MimeType.WEBP,
          MimeType.HEIF,
          MimeType.HEIC,
        ),
      maxInputTokens = 1024 * 1024,
      maxOutputTokens = 8192,
      suggestionsSupported = false,
    )
  }

  /**
   * Key of the last ordinary query. A delete command sent before any other query targets the
   * "Hello" entry.
   */
  private var previousPrompt = "Hello"

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    val localCache = service<DemoCacheService>()
    val query = prompt.lastMessage().queryString()

    val lookup =
      when (query) {
        "!!",
        "?!",
        "DEL",
        -> {
          // Drops the previous query's stored conversation and reuses its key, so lookup and
          // recording use that query rather than the command text.
          localCache.deleteConversation(previousPrompt)
          previousPrompt
        }
        else -> {
          previousPrompt = query
          query
        }
      }

    val cachedResponses = localCache.lookupConversation(lookup)
    if (cachedResponses != null) {
      // Found a cached entry for this query.
      return cachedResponses.map { (text, language, verified) ->
        val metadata =
          mapOf(
            "SML_METADATA" to SmlMetadata.NONE,
            "IS_VERIFIED_RESPONSE" to verified,
          )
        // Only code chunks are stored with a language; text chunks keep null.
        if (language != null) {
          try {
            // If the language looks like a fully qualified language (has / in
            // it),
            // convert with markdownLanguageName otherwise, fall back on old
            // language names.
            val mime =
              if ('/' in language) {
                // May throw IllegalArgumentException, which falls back to plain text below.
                MimeType(language)
              } else {
                language.fromOldName()
              }

            // Language parsed, generate the markdown for it.
            val lang = mime?.markdownLanguageName() ?: ""
            @Language("Markdown")
            val snippet = "```$lang\n$text\n```"
            Content.TextContent(snippet)
          } catch (e: IllegalArgumentException) {
            // The language could not be parsed.
            Content.TextContent(text, metadata = metadata)
          }
        } else {
          // Not a code chunk.
          Content.TextContent(text, metadata = metadata)
        }
      }
    }

    // Cache entry doesn't exist, run the backend model.
    var last = System.currentTimeMillis()
    // Registers the key before any chunk is added to it.
    localCache.putQuestion(lookup)

    // Recording happens in onEach, so chunks are stored only as the returned flow is collected.
    // The cache holds text alone: a function call goes on to its caller unrecorded.
    return backend.generateContent(prompt, config).onEach { content ->
      if (content !is Content.TextContent) return@onEach
      val now = System.currentTimeMillis()
      val chunk = content.toChunk(query)

      // Code chunks always get a language, falling back to recognition and then plain text, so
      // replay renders them as fenced code.
      val recognized =
        if (chunk is SmlConversation.CodeChunk) {
          (chunk.language ?: LanguageRecognizer().recognize(chunk.text) ?: MimeType.TEXT)
        } else {
          null
        }

      // Delay is the gap since the previous chunk, or since the request for the first one, capped
      // at 5 s. A 12000 ms gap is stored as 5000.
      localCache.addOneChunk(
        lookup,
        chunk = chunk.text,
        language = recognized?.toString(),
        delay = min(now - last, 5_000L),
        verified = (chunk is SmlConversation.TextChunk && chunk.verified),
      )
      last = now
    }
  }

  override suspend fun generateCode(
    prompt: Prompt,
    language: MimeType,
    config: GenerationConfig,
  ): List<Content> {
    throw UnsupportedOperationException("Not yet implemented")
  }

  companion object {
    // Maps language names from the old conversation format.
    fun String.fromOldName() =
      when (this) {
        "AIDL" -> MimeType.AIDL
        "C" -> MimeType.C
        "CPP" -> MimeType.CPP
        "GRADLE_KTS" -> MimeType.GRADLE_KTS
        "GRADLE" -> MimeType.GRADLE
        "JAVA" -> MimeType.JAVA
        "JSON" -> MimeType.JSON
        "KOTLIN" -> MimeType.KOTLIN
        "MANIFEST" -> MimeType.MANIFEST
        "R8" -> MimeType.PROGUARD
        "PROPERTIES" -> MimeType.PROPERTIES
        "PROTO" -> MimeType.PROTO
        "REGEX" -> MimeType.REGEX
        "XML" -> MimeType.RESOURCE
        "SQL" -> MimeType.SQL
        "TEXT" -> MimeType.TEXT
        "TOML" -> MimeType.TOML
        "SVG" -> MimeType.SVG

        // Unknown language
        else -> null
      }
  }
}
