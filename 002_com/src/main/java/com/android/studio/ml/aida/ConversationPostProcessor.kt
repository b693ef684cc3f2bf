package com.android.studio.ml.aida

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.verified.VerifiedResponse
import com.android.studio.ml.bot.verified.VerifiedResponseAction
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.MimeType
import com.google.labs.aida.proto.AIDAInferenceLanguage
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.RecitationAction

// NOTE: This implementation guarantees at most one citation chunk but may yield multiple chunks of
// other types. These are streamed progressively, which can lead to a partial rendering of, e.g.,
// text and code response.
@Suppress("EXPERIMENTAL_API_USAGE")
@StabilityInferred(parameters = 0)
class ConversationPostProcessor {

  /**
   * Taken from the first response and never replaced, so metadata on later responses is ignored.
   */
  var metadata: SmlMetadata? = null
  var hideGenerated = false
  /**
   * Accumulates across every response of the conversation; a URL repeated in different responses
   * is kept twice.
   */
  private val citationUrls = mutableListOf<String>()

  fun toChunk(response: DoConversationResponse): SmlConversation.ResponseChunk? {
    // The metadata is static throughout a conversation, so we only need to process it once.
    if (metadata == null) {
      metadata = SmlMetadata(response.metadata)
    }

    // It seems with streaming we'll send at least one response with only metadata and no content.
    // It's important that this is a unique instance if we are to accurately track citation urls.
    val currentBlockCitationUrls = mutableSetOf<String>()
    if (response.metadata.hasAttributionMetadata()) {
      when (response.metadata.attributionMetadata.attributionAction) {
        // Returns before any content check, so this response's custom, code or text content is
        // dropped.
        RecitationAction.BLOCK -> return SmlConversation.BlockedCodeChunk(metadata!!)
        RecitationAction.CITE ->
          response.metadata.attributionMetadata.citationsList
            .mapNotNull { it.uri }
            .filter { it.isNotBlank() }
            .let {
              currentBlockCitationUrls.addAll(it)
              citationUrls.addAll(currentBlockCitationUrls)
            }
        RecitationAction.ACTION_UNSPECIFIED,
        RecitationAction.EXEMPT_FOUND_IN_PROMPT,
        RecitationAction.NO_ACTION,
        RecitationAction.UNRECOGNIZED -> {} // No-op
        null -> {} // No-op
      }
    }

    // Custom responses are checked first so they still show while generated content is hidden.
    return if (response.hasCustomResponse()) {
      val parsedResponse = VerifiedResponse.parse(response.customResponse.text)
      // Reset on every custom response: only REPLACE hides later code and text chunks, and any
      // other action shows them again.
      hideGenerated = parsedResponse.action == VerifiedResponseAction.REPLACE
      if (parsedResponse.action == VerifiedResponseAction.SKIP) {
        null
      } else SmlConversation.TextChunk(parsedResponse.text, metadata!!, verified = true)
    } else if (hideGenerated) null
    else if (response.hasCodeChunk()) {
      val language =
        when (response.codeChunk.inferenceLanguage) {
          AIDAInferenceLanguage.JAVA -> MimeType.JAVA
          AIDAInferenceLanguage.KOTLIN -> MimeType.KOTLIN
          AIDAInferenceLanguage.TEXT -> MimeType.TEXT
          AIDAInferenceLanguage.PYTHON -> MimeType.PYTHON
          AIDAInferenceLanguage.JAVASCRIPT -> MimeType.JAVASCRIPT
          AIDAInferenceLanguage.TYPESCRIPT -> MimeType.TYPESCRIPT
          AIDAInferenceLanguage.DART -> MimeType.DART
          else -> null
        }

      // Normalize Windows line endings in the returned code.
      val updatedCode = response.codeChunk.code.replace("\r\n", "\n")

      SmlConversation.CodeChunk(text = updatedCode, metadata = metadata!!, language = language)
    } else SmlConversation.TextChunk(response.textChunk.text, metadata = metadata!!)
  }

  fun citations(): SmlConversation.CitationsChunk? {
    if (citationUrls.isEmpty()) return null
    // Throws IllegalStateException if citations were collected but no trace id is present.
    check(metadata?.traceId != null) { "${citationUrls.size} citation urls without a trace id" }
    return SmlConversation.CitationsChunk(citationUrls.map { Citation.Web(it) }, metadata!!)
  }
}
