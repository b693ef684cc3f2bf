package com.android.studio.ml.suggestion.controls

import androidx.compose.ui.awt.ComposePanel
import java.awt.Color

private class BlockReplacementSuggestionInlayConfig(private val editorBackground: Color) :
  ((ComposePanel) -> Unit) {
  /**
   * The panel must already have a parent component, or this throws.
   */
  override fun invoke(composePanel: ComposePanel) {
    // Make the compose hierarchy background color the same as the editor's background.
    composePanel.parent.background = editorBackground
  }
}
