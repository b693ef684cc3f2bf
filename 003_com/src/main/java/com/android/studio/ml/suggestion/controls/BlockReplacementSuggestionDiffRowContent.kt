/*
 * Returns composable row content that renders the suggestion's accept and reject buttons, given
 * the editor and line height.
 */
package com.android.studio.ml.suggestion.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.intellij.openapi.editor.Editor

private fun blockReplacementSuggestionDiffRowContent(
  editor: Editor,
  blockReplacementSuggestion: BlockReplacementSuggestionControl,
  lineHeight: Dp,
): @Composable RowScope.() -> Unit = {
  BlockReplacementSuggestionControl.AcceptRejectButtons(
    editor,
    blockReplacementSuggestion,
    lineHeight,
  )
}
