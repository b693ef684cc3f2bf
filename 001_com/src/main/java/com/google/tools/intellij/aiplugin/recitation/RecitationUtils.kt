package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.TextRange
import com.google.api.services.cloudcode_pa.v1internal.model.Citation as ApiCitation

/** Turns the code-assist API's citations into the chat's: a repository's file, a web page, or a local file. */
@Service
class RecitationUtils {
  /** The sources the answer recites. */
  fun buildCitationsList(citations: List<ApiCitation>?): List<Citation> = citations.orEmpty().map(::toCitation)

  /** The sources the user's prompt recites. */
  fun buildPromptCitationsList(citations: List<ApiCitation>?): List<Citation> = citations.orEmpty().map(::toCitation)

  private fun toCitation(c: ApiCitation): Citation {
    val range = TextRange(c.startIndex ?: 0, maxOf(c.startIndex ?: 0, c.endIndex ?: 0))
    val uri = c.uri.orEmpty()
    return when {
      c.repository != null -> Citation.RemoteRepository(c.repository!!, uri, range)
      uri.startsWith("http://") || uri.startsWith("https://") -> Citation.Web(uri, range)
      else -> Citation.LocalFile(uri, range)
    }
  }
}
