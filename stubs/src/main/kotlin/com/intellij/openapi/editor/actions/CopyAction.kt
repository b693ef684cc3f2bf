// Stand-in for the host's editor copy: the selected text.
package com.intellij.openapi.editor.actions

import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.openapi.editor.Editor
import java.awt.datatransfer.Transferable

class CopyAction {
  companion object {
    /** The editor's selection as copied, or null without a selection. */
    @JvmStatic fun getSelection(editor: Editor): Transferable? =
      editor.selectionModel.selectedText?.takeIf { it.isNotEmpty() }?.let { TextBlockTransferable(it, emptyList(), null) }
  }
}
