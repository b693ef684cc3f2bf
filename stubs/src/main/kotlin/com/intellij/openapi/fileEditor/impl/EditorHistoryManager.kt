// Stand-in for the host's editor history: a project's recent files are those open in its editors.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class EditorHistoryManager(private val project: Project) {
  val fileList: List<VirtualFile> get() = FileEditorManager.getInstance(project).openFiles.toList()

  companion object {
    @JvmStatic fun getInstance(project: Project) = EditorHistoryManager(project)
  }
}
