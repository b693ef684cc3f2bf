// Stand-in for the host's editor API that the core lacks: Editor, CaretModel, SelectionModel, ScrollingModel, LogicalPosition, EditorFactory.
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
import java.awt.Rectangle
import javax.swing.JComponent

interface Editor : UserDataHolder {
  val document: Document
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val project: Project?
  val component: JComponent
  val contentComponent: JComponent
  val virtualFile: VirtualFile
  val isDisposed: Boolean
  val lineHeight: Int
  fun offsetToXY(offset: Int): Point
  /** The editor's fold regions, kept with the editor. */
  val foldingModel: FoldingModel get() = getUserData(FOLDING) ?: DocumentFoldingModel(document).also { putUserData(FOLDING, it) }
  val scrollingModel: ScrollingModel get() = object : ScrollingModel { override val visibleArea: Rectangle get() = contentComponent.visibleRect }
  /** The line of [offset] and its column, counted in characters. */
  fun offsetToLogicalPosition(offset: Int) = document.getLineNumber(offset).let { LogicalPosition(it, offset - document.getLineStartOffset(it)) }
}

private val FOLDING = Key.create<FoldingModel>("editor.foldingModel")

data class LogicalPosition(val line: Int, val column: Int)

interface ScrollingModel {
  val visibleArea: Rectangle
}

interface CaretModel {
  val offset: Int
  val caretCount: Int get() = 1
}

interface SelectionModel {
  val selectionStart: Int
  val selectionEnd: Int
  val selectedText: String?
  fun hasSelection() = selectionStart != selectionEnd
  fun hasSelection(allCarets: Boolean) = hasSelection()
  fun getSelectedText(allCarets: Boolean): String? = selectedText
  fun setSelection(startOffset: Int, endOffset: Int)
}

abstract class EditorFactory {
  fun createDocument(text: CharSequence): Document = DocumentImpl(text)
  abstract fun createEditor(document: Document, project: Project?): Editor
  abstract fun createViewer(document: Document, project: Project?): Editor
  abstract fun releaseEditor(editor: Editor)

  companion object {
    @JvmStatic fun getInstance(): EditorFactory = ApplicationManager.getApplication().getService(EditorFactory::class.java)
  }
}
