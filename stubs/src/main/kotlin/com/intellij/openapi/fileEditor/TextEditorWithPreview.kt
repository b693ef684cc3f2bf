// Stand-in for the host's text editor with a preview: the two side by side, the split set by the layout and movable.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.util.Disposer
import javax.swing.JSplitPane

open class TextEditorWithPreview(
  protected val myEditor: TextEditor,
  protected val myPreview: FileEditor,
  override val name: String,
  defaultLayout: Layout,
) : TextEditor {
  enum class Layout { SHOW_EDITOR, SHOW_PREVIEW, SHOW_EDITOR_AND_PREVIEW }

  override val editor get() = myEditor.editor
  override val file get() = myEditor.file
  override fun dispose() { Disposer.dispose(myEditor); Disposer.dispose(myPreview) }
  override val component = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, myEditor.component, myPreview.component).apply {
    isOneTouchExpandable = true
    resizeWeight = if (defaultLayout == Layout.SHOW_EDITOR) 1.0 else 0.5
    if (defaultLayout == Layout.SHOW_PREVIEW) { leftComponent.minimumSize = java.awt.Dimension(); dividerLocation = 0 }
  }
}
