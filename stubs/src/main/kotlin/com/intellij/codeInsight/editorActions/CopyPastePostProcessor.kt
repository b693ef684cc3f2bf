// Stand-in for the host's copy-paste post-processor point: the host's editor asks each registered processor for its data in the pasted content, then hands it back once the text is in.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile
import java.awt.datatransfer.Transferable

abstract class CopyPastePostProcessor<T : TextBlockTransferableData> {
  abstract fun collectTransferableData(file: PsiFile, editor: Editor, startOffsets: IntArray, endOffsets: IntArray): List<T>

  abstract fun extractTransferableData(content: Transferable): List<T>

  open fun processTransferableData(project: Project, editor: Editor, bounds: RangeMarker, caretOffset: Int, indented: Ref<in Boolean?>, values: MutableList<out T>) {}

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<CopyPastePostProcessor<out TextBlockTransferableData>>("com.intellij.copyPastePostProcessor")
  }
}
