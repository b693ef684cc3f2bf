// Stands in for Jewel's default Markdown block renderer: blocks drawn as Compose text in columns and rows, fenced code through the current code highlighter.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.MarkdownBlock.CodeBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling.Code.Fenced.InfoPosition

open class DefaultMarkdownBlockRenderer(private val rootStyling: MarkdownStyling) {
  @Composable
  open fun render(blocks: List<MarkdownBlock>, modifier: Modifier = Modifier) {
    Column(modifier, Arrangement.spacedBy(rootStyling.blockVerticalSpacing)) { blocks.forEach { render(it) } }
  }

  @Composable
  open fun render(block: MarkdownBlock) {
    val styling = rootStyling
    // An HTML block shows here as its raw text in the code font, unlike Jewel's default renderer,
    // which draws nothing for HTML blocks.
    when (block) {
      is MarkdownBlock.Paragraph -> BasicText(block.text, style = styling.paragraph.textStyle)
      is MarkdownBlock.Heading -> BasicText(block.text, style = styling.heading.textStyles[block.level.coerceIn(1, 6) - 1])
      is MarkdownBlock.BlockQuote -> with(styling.blockQuote) {
        render(block.children, Modifier.drawBehind { drawRect(lineColor, size = Size(lineWidth.toPx(), size.height)) }.padding(padding))
      }
      is MarkdownBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(styling.blockVerticalSpacing / 2)) {
        block.items.forEachIndexed { index, item ->
          Row {
            BasicText(block.startFrom?.let { "${it + index}." } ?: "•", Modifier.width(styling.list.markerWidth), styling.paragraph.textStyle)
            render(item)
          }
        }
      }
      MarkdownBlock.ThematicBreak ->
        Box(Modifier.fillMaxWidth().height(styling.thematicBreak.lineWidth).background(styling.thematicBreak.lineColor))
      is MarkdownBlock.HtmlBlock -> BasicText(block.content, style = styling.htmlBlock.textStyle)
      is CodeBlock.FencedCodeBlock -> render(block, styling.code.fenced)
      is CodeBlock.IndentedCodeBlock -> render(block, styling.code.indented)
    }
  }

  @Composable
  open fun render(block: CodeBlock.IndentedCodeBlock, styling: MarkdownStyling.Code.Indented) = CodeBox(AnnotatedString(block.content), styling)

  @Composable
  open fun render(block: CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced) {
    val info = block.mimeType?.toString()?.substringAfter('/')
    val highlighter = LocalCodeHighlighter.current
    val code by remember(block, highlighter) { highlighter.highlight(block.content, block.mimeType ?: MimeType.Known.TEXT) }
      .collectAsState(AnnotatedString(block.content))
    CodeBox(code, styling) { top ->
      if (info != null && styling.infoPosition == (if (top) InfoPosition.Top else InfoPosition.Bottom)) {
        BasicText(info, Modifier.padding(styling.infoPadding), styling.infoTextStyle)
      }
    }
  }

  /** The code in its box, with [label] drawn above (`true`) and below (`false`) it. */
  @Composable
  private fun CodeBox(content: AnnotatedString, styling: MarkdownStyling.Code.Indented, label: @Composable (Boolean) -> Unit = {}) = with(styling) {
    Column(
      (if (fillWidth) Modifier.fillMaxWidth() else Modifier).background(background, shape).border(borderWidth, borderColor, shape).padding(padding)
    ) {
      label(true)
      BasicText(content, if (scrollsHorizontally) Modifier.horizontalScroll(rememberScrollState()) else Modifier, editorTextStyle, softWrap = !scrollsHorizontally)
      label(false)
    }
  }
}
