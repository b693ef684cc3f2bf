package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.ui.onboarding.RichText
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/** A class responsible for converting markdown into HTML. */
internal class MarkdownConverter {

  private val parser = Parser.builder().build()

  /**
   * Raw HTML in the markdown is escaped and shown as text rather than rendered. Node rendering
   * goes through StudioBotHtmlRenderer.
   */
  private val renderer =
    HtmlRenderer.builder()
      .escapeHtml(true)
      .nodeRendererFactory { StudioBotHtmlRenderer(it) }
      .build()

  /** Converts markdown into a corresponding HTML out of the [rawMarkdown] string. */
  @NlsSafe
  @RichText.Html
  fun mdToHtml(@RichText.Markdown rawMarkdown: String): String {
    val document = parser.parse(rawMarkdown)
    val html = renderer.render(document)
    // The rendered fragment is wrapped in html and body tags so the returned string is a complete
    // document.
    val htmlDoc = HtmlBuilder().appendRaw(html).wrapWithHtmlBody().toString()
    // Swap the word break placeholder for the actual tag.
    return htmlDoc.replace("%%%%%break-goes-here%%%%%", WORD_BREAK_TAG)
  }

  companion object {
    const val WORD_BREAK_TAG: String = "<wbr>"
    const val SCHEME_FILE: String = "file://"
  }
}
