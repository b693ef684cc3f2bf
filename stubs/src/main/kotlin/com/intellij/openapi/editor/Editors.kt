// Stand-in for the host's editor API that the core lacks: Editor, CaretModel, SelectionModel, EditorFactory.
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Point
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
