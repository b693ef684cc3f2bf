// Stands in for Jewel's Markdown block tree; inline content is held as styled text.
package org.jetbrains.jewel.markdown

import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.jewel.foundation.code.MimeType

sealed interface MarkdownBlock {
  data class Paragraph(val text: AnnotatedString) : MarkdownBlock

  data class Heading(val text: AnnotatedString, val level: Int) : MarkdownBlock

  data class BlockQuote(val children: List<MarkdownBlock>) : MarkdownBlock

  /** Items of blocks each, numbered from [startFrom], or bulleted when it is null. */
  data class ListBlock(val items: List<List<MarkdownBlock>>, val startFrom: Int?) : MarkdownBlock

  data object ThematicBreak : MarkdownBlock

  data class HtmlBlock(val content: String) : MarkdownBlock

  sealed interface CodeBlock : MarkdownBlock {
    val content: String

    data class IndentedCodeBlock(override val content: String) : CodeBlock

    data class FencedCodeBlock(override val content: String, val mimeType: MimeType?) : CodeBlock
  }
}
