// Stand-in for the host's extended editor: caret, viewer mode, scroll bars, highlighter and placeholder.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.EditorHighlighter

interface EditorEx : Editor {
  fun setCaretEnabled(enabled: Boolean)
  fun setViewer(isViewer: Boolean)
  fun setHorizontalScrollbarVisible(visible: Boolean)
  fun setVerticalScrollbarVisible(visible: Boolean)
  fun setHighlighter(highlighter: EditorHighlighter)
  /** Text shown while the document is empty. */
  fun setPlaceholder(text: CharSequence?)
}
