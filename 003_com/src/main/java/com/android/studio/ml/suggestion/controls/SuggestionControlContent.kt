package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Dimension
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.JewelComposePanel
import org.jetbrains.jewel.bridge.theme.retrieveEditorTextStyle
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.popupContainerStyle

/** A fully transparent colour, for panels that let the editor show through. */
internal val TRANSPARENT = java.awt.Color(0, 0, 0, 0)

/**
 * A Compose panel as large as its [content] needs: its preferred size follows the content's
 * measured size. [config] sets up the panel itself.
 */
internal fun createNaturalSizeComposePanel(config: JComponent.() -> Unit = {}, content: @Composable () -> Unit): JComponent {
  lateinit var panel: JComponent
  panel = JewelComposePanel {
    androidx.compose.ui.layout.SubcomposeLayout { _ ->
      val placeables = subcompose(Unit, content).map { it.measure(androidx.compose.ui.unit.Constraints()) }
      val width = placeables.maxOfOrNull { it.width } ?: 0
      val height = placeables.maxOfOrNull { it.height } ?: 0
      val size = Dimension(width, height)
      if (panel.preferredSize != size) javax.swing.SwingUtilities.invokeLater {
        panel.preferredSize = size
        panel.size = size
        panel.parent?.revalidate()
      }
      layout(width, height) { placeables.forEach { it.place(0, 0) } }
    }
  }
  panel.preferredSize = Dimension(1, 1)
  return panel.apply(config)
}

/** The diff of a block replacement, drawn by [DiffComponent]. */
@Composable
internal fun diffComponentContent(
  editorBackground: java.awt.Color,
  viewModel: BlockReplacementSuggestionControl.ViewModel,
  codeDisplayRows: List<CodeDisplayRow>,
  editor: Editor,
  blockReplacementSuggestion: BlockReplacementSuggestionControl,
) = DiffComponent(editorBackground, viewModel, codeDisplayRows, editor, blockReplacementSuggestion)()

/**
 * The diff of a change within one line, in a rounded border: the original text over the new text,
 * with the text both share on each row, and a 'Tab' hint beside it when [includeTabToComplete].
 */
@Composable
internal fun createDiffComponentContent(editor: Editor, includeTabToComplete: Boolean, snippets: List<CodeDisplaySnippet>) {
  val rows = listOf(DiffStyle.Original, DiffStyle.New)
    .map { style -> CodeDisplayRow(snippets.filter { it.diffStyle == style || it.diffStyle == DiffStyle.None }) }
    .filter { row -> row.snippets.any { it.diffStyle != DiffStyle.None } }
  Row(verticalAlignment = Alignment.Top) {
    Column(
      Modifier.background(editor.colorsScheme.defaultBackground.toComposeColor())
        .border(1.dp, JewelTheme.popupContainerStyle.colors.border, RoundedCornerShape(6.dp))
        .padding(horizontal = 4.dp)
    ) {
      rows.forEach { CodeDisplayRowContent(editor, it) }
    }
    if (includeTabToComplete) {
      Spacer(Modifier.width((editor.lineHeight / 2).dp))
      TabToCompleteHint(editor.lineHeight.dp)
    }
  }
}

/** One row of code as the editor draws it, each snippet on the background of its diff style. */
@Composable
internal fun CodeDisplayRowContent(editor: Editor, row: CodeDisplayRow) {
  val textStyle = remember { retrieveEditorTextStyle() }
  Row(Modifier.height(editor.lineHeight.dp), verticalAlignment = Alignment.CenterVertically) {
    row.snippets.forEach { snippet ->
      val color = snippet.textAttributes?.foregroundColor ?: editor.colorsScheme.defaultForeground
      Text(snippet.text.removeSuffix("\n"), Modifier.background(snippet.diffStyle.background()), color = color.toComposeColor(), style = textStyle, softWrap = false, maxLines = 1)
    }
  }
}

private fun DiffStyle.background(): Color = when (this) {
  DiffStyle.None -> Color.Transparent
  DiffStyle.Original -> TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT").defaultAttributes.backgroundColor?.toComposeColor() ?: Color.Transparent
  DiffStyle.New -> TextAttributesKey.createTextAttributesKey("DIFF_INSERTED").defaultAttributes.backgroundColor?.toComposeColor() ?: Color.Transparent
}

/** A key cap reading 'Tab' and the words 'to complete', one editor line high. */
@Composable
internal fun TabToCompleteHint(lineHeight: Dp) {
  Row(Modifier.height(lineHeight), verticalAlignment = Alignment.CenterVertically) {
    Text(
      "Tab",
      Modifier.border(1.dp, JewelTheme.popupContainerStyle.colors.border, RoundedCornerShape(3.dp)).padding(horizontal = 3.dp),
      fontSize = (lineHeight.value * 0.6f).sp,
    )
    Spacer(Modifier.width(4.dp))
    Text("to complete", color = JewelTheme.globalColors.text.info, fontSize = (lineHeight.value * 0.6f).sp)
  }
}
