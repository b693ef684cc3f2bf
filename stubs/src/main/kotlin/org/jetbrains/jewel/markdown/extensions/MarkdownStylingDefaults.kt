// Stands in for Jewel's default Markdown styling of the current theme.
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Builds a new styling from the current theme each time it is read, unlike Jewel, where this
 * getter returns the styling provided to the composition through ProvideMarkdownStyling.
 */
val JewelTheme.markdownStyling: MarkdownStyling
  @Composable get() {
    val text = defaultTextStyle
    val code = editorTextStyle
    val colors = textAreaStyle.colors
    val shape = RoundedCornerShape(4.dp)
    return MarkdownStyling(
      8.dp,
      MarkdownStyling.Paragraph(text),
      MarkdownStyling.Heading(listOf(24, 20, 16, 14, 13, 13).map { text.copy(fontSize = it.sp, lineHeight = (it + 4).sp, fontWeight = FontWeight.SemiBold) }),
      MarkdownStyling.BlockQuote(PaddingValues(start = 12.dp), 3.dp, colors.border),
      MarkdownStyling.Code(
        MarkdownStyling.Code.Indented(code, PaddingValues(8.dp), shape, colors.background, 0.dp, colors.border, true, true),
        MarkdownStyling.Code.Fenced(
          code, PaddingValues(8.dp), shape, colors.background, 0.dp, colors.border, true, true,
          text.copy(color = globalColors.text.info, fontSize = 11.sp), PaddingValues(bottom = 4.dp), MarkdownStyling.Code.Fenced.InfoPosition.Hide,
        ),
      ),
      MarkdownStyling.ListBlock(20.dp),
      MarkdownStyling.Image(),
      MarkdownStyling.ThematicBreak(1.dp, colors.border),
      MarkdownStyling.HtmlBlock(code),
    )
  }
