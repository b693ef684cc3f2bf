// Stands in for Jewel's Markdown processor: commonmark's parse tree as Markdown blocks.
package org.jetbrains.jewel.markdown.processing

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

class MarkdownProcessor(private val commonMarkParser: Parser = Parser.builder().build()) {
  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> = blocks(commonMarkParser.parse(rawMarkdown))

  private fun children(parent: Node) = generateSequence(parent.firstChild) { it.next }

  private fun blocks(parent: Node): List<MarkdownBlock> = children(parent).mapNotNull { block(it) }.toList()

  /**
   * Nodes of any other kind, such as blocks from parser extensions, are dropped here, whereas
   * Jewel's processor hands such blocks to its processor extensions.
   */
  private fun block(node: Node): MarkdownBlock? = when (node) {
    is Paragraph -> MarkdownBlock.Paragraph(inlines(node))
    is Heading -> MarkdownBlock.Heading(inlines(node), node.level)
    is BlockQuote -> MarkdownBlock.BlockQuote(blocks(node))
    is BulletList -> MarkdownBlock.ListBlock(children(node).map { blocks(it) }.toList(), null)
    is OrderedList -> MarkdownBlock.ListBlock(children(node).map { blocks(it) }.toList(), node.markerStartNumber ?: 1)
    is ThematicBreak -> MarkdownBlock.ThematicBreak
    is HtmlBlock -> MarkdownBlock.HtmlBlock(node.literal.trimEnd('\n'))
    is IndentedCodeBlock -> MarkdownBlock.CodeBlock.IndentedCodeBlock(node.literal.trimEnd('\n'))
    // The info string's first word names the language: "kotlin" gives text/kotlin.
    is FencedCodeBlock -> MarkdownBlock.CodeBlock.FencedCodeBlock(
      node.literal.removeSuffix("\n"),
      node.info?.substringBefore(' ')?.takeIf { it.isNotBlank() }?.let { MimeType("text/" + it.lowercase()) },
    )
    else -> null
  }

  private fun inlines(parent: Node): AnnotatedString = buildAnnotatedString { appendInlines(parent) }

  /** Text with emphasis, code and links styled; an image shows as its description. */
  private fun AnnotatedString.Builder.appendInlines(parent: Node) {
    children(parent).forEach { node ->
      when (node) {
        is Text -> append(node.literal)
        is HtmlInline -> append(node.literal)
        is Code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(node.literal) }
        is SoftLineBreak -> append(' ')
        is HardLineBreak -> append('\n')
        is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInlines(node) }
        is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInlines(node) }
        is Link -> withLink(LinkAnnotation.Url(node.destination, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)))) {
          appendInlines(node)
        }
        else -> appendInlines(node)
      }
    }
  }
}
