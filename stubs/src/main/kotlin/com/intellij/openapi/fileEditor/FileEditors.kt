// Stand-in for the host's file editors: FileEditor, TextEditor, FileEditorManager.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface FileEditor {
  val component: JComponent
  val file: VirtualFile?
  val name: String
}

interface TextEditor : FileEditor {
  val editor: Editor
}

abstract class FileEditorManager {
  abstract val selectedTextEditor: Editor?
  abstract val selectedEditor: FileEditor?
  abstract val openFiles: Array<VirtualFile>
  abstract val selectedFiles: Array<VirtualFile>
  abstract fun getAllEditors(file: VirtualFile): Array<FileEditor>
  abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>
  abstract fun closeFile(file: VirtualFile)

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
