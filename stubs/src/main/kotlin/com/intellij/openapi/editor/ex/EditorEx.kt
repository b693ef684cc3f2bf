// Stand-in for the host's extended editor: caret, viewer mode, scroll bars and settings.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorSettings

interface EditorEx : Editor {
  val settings: EditorSettings
  fun setCaretEnabled(enabled: Boolean)
  fun setViewer(isViewer: Boolean)
  fun setHorizontalScrollbarVisible(visible: Boolean)
  fun setVerticalScrollbarVisible(visible: Boolean)
}
