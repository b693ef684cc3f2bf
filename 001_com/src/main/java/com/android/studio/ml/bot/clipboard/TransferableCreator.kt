/*
 * Builds clipboard content from a chat message. Each chunk becomes a markdown fragment, the
 * fragments are joined with blank lines, and the joined markdown is converted to HTML. Action and
 * error chunks give no fragment and are left out.
 */
package com.android.studio.ml.bot.clipboard

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.ui.timeline.MarkdownConverter
import com.android.tools.idea.studiobot.Citation
import com.android.studio.ml.bot.parse.markdownLanguageName

object TransferableCreator {
  /**
   * Create a rich text transferable containing the message converted to HTML, and the message as
   * markdown.
   */
  fun createTransferableFrom(messageChunks: List<MessageChunk>): RichTextTransferable {
    val markdownBuilder = StringBuilder()
    for (chunk in messageChunks) {
      val markdown =
        when (chunk) {
          is MessageChunk.CodeMessageChunk -> {
            "```" +
              (chunk.code.language?.markdownLanguageName() ?: "") +
              '\n' +
              chunk.code.text +
              '\n' +
              "```"
          }
          is MessageChunk.BlockedCodeMessageChunk -> {
            "> ℹ️ " + SmlBundle.message("sml.studiobot.timeline.blocked.code") + '\n'
          }
          is MessageChunk.TextMessageChunk -> {
            chunk.originalText
          }
          is MessageChunk.CitationsMessageChunk -> {
            "**🔗 " +
              SmlBundle.message("sml.studiobot.citations.title") +
              "**\n" +
              chunk.citations.joinToString("") { " * ${createTextLine(it)}\n" }
          }
          is MessageChunk.ActionsMessageChunk,
          is MessageChunk.ErrorMessageChunk -> null
        }

      // A null fragment is skipped. Each other fragment is followed by a blank line, and the final
      // trim removes the one after the last fragment.
      if (markdown != null) {
        markdownBuilder.append(markdown)
        markdownBuilder.append("\n\n")
      }
    }

    val markdown = markdownBuilder.toString().trim()
    // The HTML is produced from the trimmed markdown, and every <wbr> tag is removed from it.
    val html = MarkdownConverter().mdToHtml(markdown).replace("<wbr>", "")
    return RichTextTransferable(html, markdown, markdown)
  }

  private fun createTextLine(citation: Citation) =
    when (citation) {
      is Citation.Web -> citation.url ?: ""
      is Citation.RemoteRepository -> citation.repositoryUrl + " " + citation.filePath
      is Citation.LocalFile -> citation.filePath
    }
}
