// Stand-in for the host's text editor provider: the host's plain text editor for a file.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class TextEditorProvider {
  abstract fun createEditor(project: Project, file: VirtualFile): FileEditor

  companion object {
    @JvmStatic fun getInstance(): TextEditorProvider = ApplicationManager.getApplication().getService(TextEditorProvider::class.java)
  }
}
