package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.intellij.openapi.editor.Editor

private class BlockReplacementSuggestionDiffRowContent(
  private val editor: Editor,
  private val blockReplacementSuggestion: BlockReplacementSuggestionControl,
  private val lineHeight: Dp,
) : @Composable RowScope.() -> Unit {
  /**
   * Draws only the accept and reject buttons for this suggestion, sized to lineHeight, inside the
   * row it is given.
   */
  @Composable
  override fun invoke(rightAlignedContent: RowScope) {
    BlockReplacementSuggestionControl.AcceptRejectButtons(
      editor,
      blockReplacementSuggestion,
      lineHeight,
    )
  }
}
