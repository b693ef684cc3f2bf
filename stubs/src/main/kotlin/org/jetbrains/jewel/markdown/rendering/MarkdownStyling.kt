// Stands in for Jewel's Markdown styling: spacing, text styles and decorations of each block kind.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

class MarkdownStyling(
  val blockVerticalSpacing: Dp,
  val paragraph: Paragraph,
  val heading: Heading,
  val blockQuote: BlockQuote,
  val code: Code,
  val list: ListBlock,
  val image: Image,
  val thematicBreak: ThematicBreak,
  val htmlBlock: HtmlBlock,
) {
  class Paragraph(val textStyle: TextStyle)

  /** Styles of levels 1 to 6. */
  class Heading(val textStyles: List<TextStyle>)

  class BlockQuote(val padding: PaddingValues, val lineWidth: Dp, val lineColor: Color)

  class Code(val indented: Indented, val fenced: Fenced) {
    open class Indented(
      val editorTextStyle: TextStyle,
      val padding: PaddingValues,
      val shape: Shape,
      val background: Color,
      val borderWidth: Dp,
      val borderColor: Color,
      val fillWidth: Boolean,
      val scrollsHorizontally: Boolean,
    )

    /** An indented block's look, plus the label of the block's language. */
    class Fenced(
      editorTextStyle: TextStyle,
      padding: PaddingValues,
      shape: Shape,
      background: Color,
      borderWidth: Dp,
      borderColor: Color,
      fillWidth: Boolean,
      scrollsHorizontally: Boolean,
      val infoTextStyle: TextStyle,
      val infoPadding: PaddingValues,
      val infoPosition: InfoPosition,
    ) : Indented(editorTextStyle, padding, shape, background, borderWidth, borderColor, fillWidth, scrollsHorizontally) {
      enum class InfoPosition { Hide, Top, Bottom }
    }
  }

  /** Width of the bullet or number column. */
  class ListBlock(val markerWidth: Dp)

  /** Images show as their description in the paragraph's text; they have no style of their own. */
  class Image

  class ThematicBreak(val lineWidth: Dp, val lineColor: Color)

  class HtmlBlock(val textStyle: TextStyle)
}
