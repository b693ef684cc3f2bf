package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

import icons.SmlIconsCompose

import java.awt.Font

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.painter.hints.Size

/**
 * The constructor is private, so create is the only way in and its document check always runs; the
 * base class receives exactly one range marker, the chunk's own.
 */
internal class BlockReplacementSuggestionControl private constructor(
  project: Project,
  editor: Editor,
  private val codeDisplayRows: List<CodeDisplayRow>,
  anchoredDiffChunk: AnchoredDiffChunk,
  showTabToComplete: Boolean)
  : EditorSuggestionControlBase(project, editor, listOf(anchoredDiffChunk.rangeMarker)) {

  /**
   * Holds only the showTabToComplete flag and is handed to the inlay component built in show().
   */
  private val viewModel = ViewModel(showTabToComplete)
  /**
   * Returns true only when both the fold and the inlay succeed; on either failure the control
   * disposes itself before returning false, so callers need not clean up.
   */
  override fun show(): Boolean {

    // A null result means nothing was folded, which is treated as failure.
    val hiddenTextRanges = doFold()
    if (hiddenTextRanges == null) {
      Disposer.dispose(this)
      return false
    }

    // Only one range marker was given to the base class, so anything but one hidden range breaks
    // that pairing and throws IllegalStateException.
    check(hiddenTextRanges.size == 1) { "Should have exactly one AnchoredDiffChunk associated with BlockReplacementSuggestionControl!" }
    val hiddenTextRange = hiddenTextRanges.single()

    val document = editor.document
    val hiddenLineNumberStart = document.getLineNumber(hiddenTextRange.startOffset)
    val hiddenLineNumberEnd = document.getLineNumber(hiddenTextRange.endOffset)

    val showAbove = hiddenLineNumberStart == 0
    val lineNumberForInlays = if (showAbove) hiddenLineNumberEnd + 1 else hiddenLineNumberStart - 1
    val offsetForInlays = if (lineNumberForInlays < document.lineCount) {
      document.getLineStartOffset(lineNumberForInlays)
    } else {
      document.getLineEndOffset(lineNumberForInlays - 1)
    }

    // showWhenFolded keeps the inlay visible even when its anchor offset lies inside a collapsed
    // fold region.
    val inlayProperties = InlayProperties().showAbove(showAbove).showWhenFolded(true)
    val inlay = addComponentInlay(editor, offsetForInlays,
                                  inlayProperties,
                                  createInlayComponent(editor, viewModel, codeDisplayRows, this),
                                  ComponentInlayAlignment.STRETCH_TO_CONTENT_WIDTH
    )

    if (inlay == null) {
      Disposer.dispose(this)
      return false
    }

    // Registering the inlay as a child disposable means disposing the control also removes the
    // inlay.
    Disposer.register(this, inlay)
    return true
  }

  companion object {
    private val codeLineRightPadding = 20.dp
    internal val borderWidth = 1.dp
    internal val roundedCornerBorderShape = RoundedCornerShape(6.dp)
    internal val tabToCompleteLeftPadding = 10.dp

    /**
     * The background colors of these keys' default attributes fill Original and New snippets in
     * getTextBackgroundColor.
     */
    private val oldTextAttributesKey = TextAttributesKey.createTextAttributesKey("DIFF_CONFLICT")
    private val newTextAttributesKey = TextAttributesKey.createTextAttributesKey("DIFF_INSERTED")

    internal fun create(codeDisplayRows: List<CodeDisplayRow>, anchoredChunk: AnchoredDiffChunk, project: Project, editor: Editor, showTabToComplete: Boolean): EditorSuggestionControl {
      // show() converts offsets through editor.document, so the chunk's marker must belong to that
      // same document; otherwise this throws IllegalArgumentException.
      require(editor.document == anchoredChunk.rangeMarker.document)
      return BlockReplacementSuggestionControl(project, editor, codeDisplayRows, anchoredChunk, showTabToComplete)
    }

    /**
     * Lays the Compose panel out in a horizontal BoxLayout next to a transparent filler panel,
     * which takes the leftover width so the diff keeps its natural size.
     */
    private fun createInlayComponent(editor: Editor, viewModel: ViewModel, codeDisplayRows: List<CodeDisplayRow>, blockReplacementSuggestion: BlockReplacementSuggestionControl): JComponent {
      val editorBackground = editor.colorsScheme.defaultBackground

      // Sets the Compose host's background to the editor's, so the diff blends into the text area.
      val config: JComponent.() -> Unit = { background = editorBackground }
      val diffComponent = createNaturalSizeComposePanel(config) {
        diffComponentContent(editorBackground, viewModel, codeDisplayRows, editor, blockReplacementSuggestion)
      }

      val diffPanel = JPanel().apply {
        background = TRANSPARENT
        this.layout = BoxLayout(this, BoxLayout.X_AXIS)
        add(diffComponent)
      }

      // Filler panel at the end of the diffPanel so the Compose block doesn't fill the entire inlay area
      diffPanel.add(JPanel().apply { background = TRANSPARENT })

      return diffPanel
    }

    /**
     * Draws one row at the editor's line height: each snippet gets its own box tinted by its diff
     * style, followed by a fixed right padding. On the hovered last row the accept and reject
     * buttons are overlaid in the same Box.
     */
    @Composable
    internal fun DiffRow(
      editor: Editor,
      row: CodeDisplayRow,
      isLastRow: Boolean,
      interactionSource: InteractionSource,
      textStyle: TextStyle,
      blockReplacementSuggestion: BlockReplacementSuggestionControl
    ) {
      val lineHeight = editor.lineHeight.dp

      Row(modifier = Modifier
        .height(lineHeight)
        .background(JewelTheme.globalColors.panelBackground)
        .fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,) {
        Box(modifier = Modifier.fillMaxSize()) {
          Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            row.snippets.forEach { s ->
              val textColor = s.textAttributes?.foregroundColor ?: editor.colorsScheme.defaultForeground
              val adjustedTextStyle = textStyle.adjustForFontType(s.textAttributes?.fontType)
              // Snippets stay on a single line with visible overflow, so long code is never
              // wrapped or cut off inside its box.
              Box(modifier = Modifier.background(getTextBackgroundColor(s.diffStyle)).fillMaxHeight().align(Alignment.CenterVertically)) {
                Text(
                  s.text,
                  modifier = Modifier.align(Alignment.CenterStart),
                  color = textColor.toComposeColor(),
                  style = adjustedTextStyle,
                  overflow = TextOverflow.Visible,
                  softWrap = false,
                  maxLines = 1
                )
              }
            }
            Spacer(modifier = Modifier.width(codeLineRightPadding))
          }

          // Accept/reject buttons appear only on the last row while it is hovered.
          val shouldShowTabButton = isLastRow && interactionSource.collectIsHoveredAsState().value

          if (shouldShowTabButton) {
            RightAlignedContent {
              AcceptRejectButtons(editor, blockReplacementSuggestion, lineHeight)
            }
          }
        }
      }
    }

    /**
     * Example: Font.BOLD or Font.ITALIC (1 or 2) change weight or style; Font.BOLD or Font.ITALIC
     * combined (3) matches no branch and is returned unchanged. The PLAIN case resets only the
     * style, not the weight.
     */
    private fun TextStyle.adjustForFontType(fontType: Int?): TextStyle =
      when (fontType) {
        Font.PLAIN -> copy(fontStyle = FontStyle.Normal)
        Font.BOLD -> copy(fontWeight = FontWeight.Bold)
        Font.ITALIC -> copy(fontStyle = FontStyle.Italic)
        // Any other font type keeps the style unchanged.
        else -> this
      }

    /**
     * Returns a style only when every snippet shares it. [Original, Original] gives Original,
     * [Original, New] gives null, and an empty row or a row of all None also gives null.
     */
    internal fun CodeDisplayRow.getFullDiffStyle(): DiffStyle? {
      return when {
        snippets.isEmpty() -> null
        snippets.all { s -> s.diffStyle == DiffStyle.Original } -> DiffStyle.Original
        snippets.all { s -> s.diffStyle == DiffStyle.New } -> DiffStyle.New
        else -> null
      }
    }

    /**
     * None is transparent so the panel background shows through unchanged code.
     */
    private fun getTextBackgroundColor(diffStyle: DiffStyle): androidx.compose.ui.graphics.Color = when (diffStyle) {
      DiffStyle.None -> androidx.compose.ui.graphics.Color.Transparent
      DiffStyle.Original -> oldTextAttributesKey.defaultAttributes.backgroundColor.toComposeColor()
      DiffStyle.New -> newTextAttributesKey.defaultAttributes.backgroundColor.toComposeColor()
    }

    /**
     * The weighted Spacer takes the row's free width, pushing content to the end of the row.
     */
    @Composable
    private fun BoxScope.RightAlignedContent(content: @Composable RowScope.() -> Unit) {
      Row(modifier = Modifier.align(Alignment.CenterStart), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.weight(1f))
        content()
      }
    }

    /**
     * Each button is a square one line high, and its icon is 90% of the editor's line height,
     * truncated: a 20 px line gives an 18 px icon. Clicks call the control's accept or reject.
     */
    @Composable
    internal fun AcceptRejectButtons(
      editor: Editor,
      blockReplacementSuggestion: BlockReplacementSuggestionControl,
      lineHeight: Dp
    ) {
      val iconSize = Size((editor.lineHeight * 0.9).toInt())
      IconActionButton(
        SmlIconsCompose.success,
        onClick = blockReplacementSuggestion::accept,
        modifier = Modifier.size(lineHeight).pointerHoverIcon(PointerIcon.Hand),
        contentDescription = "Accept",
        iconSize = iconSize
      )

      IconActionButton(
        SmlIconsCompose.error,
        onClick = blockReplacementSuggestion::reject,
        modifier = Modifier.size(lineHeight).pointerHoverIcon(PointerIcon.Hand),
        contentDescription = "Reject",
        iconSize = iconSize
      )
    }
  }

  /**
   * Carries only the flag passed in at construction; it is read by the inlay's Compose content.
   */
  internal class ViewModel(val showTabToComplete: Boolean)
}
