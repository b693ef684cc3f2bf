/*
 * Draws a suggested code-block diff as one Compose row: a bordered column of diff rows, with an
 * optional tab-to-complete hint column beside it. The rows come from the CodeDisplayRow list given
 * at construction. Each row is compared with the one before it by getFullDiffStyle and then drawn
 * by DiffRow. A single remembered MutableInteractionSource is attached to the column's hover
 * handling and passed to every DiffRow. Sizes and shapes come from constants on
 * BlockReplacementSuggestionControl.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import com.android.studio.ml.suggestion.controls.BlockReplacementSuggestionControl.Companion.DiffRow
import com.android.studio.ml.suggestion.controls.BlockReplacementSuggestionControl.Companion.getFullDiffStyle
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.intellij.openapi.editor.Editor

import java.awt.Color

import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.bridge.theme.retrieveEditorTextStyle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.popupContainerStyle

/**
 * Compose content that displays the rows of a code diff.
 *
 * Rows whose full diff style differs from the previous row are separated by a thin line, and a
 * tab-to-complete hint is shown beside the diff when the view model asks for it.
 */
internal class DiffComponent(
  private val editorBackground: Color,
  private val viewModel: BlockReplacementSuggestionControl.ViewModel,
  private val codeDisplayRows: List<CodeDisplayRow>,
  private val editor: Editor,
  private val blockReplacementSuggestion: BlockReplacementSuggestionControl,
) {
  /** Renders the Compose UI for the diff view. */
  @Composable
  operator fun invoke() {
    // Remembered so the editor text style is read once and reused on recomposition, then given to
    // every DiffRow.
    val textStyle = remember { retrieveEditorTextStyle() }

    // Used both for the column's outline and for the separator lines between style changes, so the
    // two always match.
    val borderColor = JewelTheme.popupContainerStyle.colors.border

    // Remembered so the same source survives recomposition; the column writes its hover
    // interactions into it, and each DiffRow gets it.
    val interactionSource = remember { MutableInteractionSource() }

    // IntrinsicSize.Max makes the row take the width its content asks for rather than all the
    // available width; the weighted column gets what the hint leaves.
    Row(
      modifier =
        Modifier.background(editorBackground.toComposeColor()).width(IntrinsicSize.Max),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      // Padding by the border width after drawing the border insets the rows, so they do not paint
      // over the outline.
      Column(
        modifier =
          Modifier.weight(1f)
            .pointerHoverIcon(PointerIcon.Default)
            .hoverable(interactionSource = interactionSource)
            .border(
              BlockReplacementSuggestionControl.borderWidth,
              borderColor,
              BlockReplacementSuggestionControl.roundedCornerBorderShape,
            )
            .padding(BlockReplacementSuggestionControl.borderWidth),
        verticalArrangement = Arrangement.spacedBy(0.dp, Alignment.Top),
        horizontalAlignment = Alignment.Start,
      ) {
        // An empty list still draws the bordered column, with no rows inside it.
        codeDisplayRows.forEachIndexed { index, codeDisplayRow ->
          // If there is a change in the full diff style between this row
          // and the previous one, add a thin separator line
          if (index > 0) {
            val previousRow = codeDisplayRows[index - 1]
            val previousStyle = previousRow.getFullDiffStyle()
            val currentStyle = codeDisplayRow.getFullDiffStyle()

            // For example, styles A, A, B give one separator, just before the third row; the first
            // row never gets one.
            if (previousStyle != currentStyle) {
              // An empty row one border-width tall, with a filled background, draws the separator
              // line across the column.
              Row(
                modifier =
                  Modifier.height(BlockReplacementSuggestionControl.borderWidth)
                    .background(borderColor)
                    .fillMaxWidth()
              ) {}
            }
          }

          // isLastRow is true only at the final index, so in a one-row list the first row is also
          // the last.
          DiffRow(
            editor = editor,
            row = codeDisplayRow,
            isLastRow = index == codeDisplayRows.size - 1,
            interactionSource = interactionSource,
            textStyle = textStyle,
            blockReplacementSuggestion = blockReplacementSuggestion,
          )
        }
      }

      // When the flag is false, no hint column is composed at all and the diff column takes the
      // whole row.
      if (viewModel.showTabToComplete) {
        Column(
          modifier = Modifier,
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.End,
        ) {
          Row(modifier = Modifier) {
            // The spacer puts a fixed gap between the diff border and the hint.
            Spacer(Modifier.width(BlockReplacementSuggestionControl.tabToCompleteLeftPadding))
            // The editor's line height is passed as a dp value, so the hint's size follows the
            // height of a code line.
            TabToCompleteHint(editor.lineHeight.dp)
          }
        }
      }
    }
  }
}
