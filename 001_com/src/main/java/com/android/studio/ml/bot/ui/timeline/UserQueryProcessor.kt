package com.android.studio.ml.bot.ui.timeline

import com.intellij.openapi.util.text.HtmlBuilder

/** Turns the user's query, plain text, into the HTML the timeline shows. */
object UserQueryProcessor {
  /** The query as one HTML document, its line breaks kept and its long words breakable. */
  fun parseToHtml(text: String): List<String> {
    val builder = HtmlBuilder()
    text.lines().forEachIndexed { i, line ->
      if (i > 0) builder.br()
      builder.append(BreakMarkerInserter.insertBreakMarkersInLongTokens(line))
    }
    return listOf(builder.wrapWithHtmlBody().toString().replace(BreakMarkerInserter.BREAK_MARKER, MarkdownConverter.WORD_BREAK_TAG))
  }
}
