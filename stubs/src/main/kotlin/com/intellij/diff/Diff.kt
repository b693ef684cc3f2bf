// Stand-in for the host's diff window: DiffManager opens a request in an editor tab, shown by the tool the request forces, else side by side; DiffContentFactory makes the contents.
package com.intellij.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import javax.swing.JComponent

/** Makes the viewer of a request. */
fun interface FrameDiffTool {
  fun createComponent(project: Project?, request: DiffRequest): DiffViewer

  interface DiffViewer : Disposable {
    val component: JComponent
    fun init()
    override fun dispose() {}
  }
}

open class DiffManager {
  open fun showDiff(project: Project?, request: DiffRequest) {
    FileEditorManager.getInstance(project!!).openFile(DiffVirtualFile(request), true)
  }

  companion object {
    private val default = DiffManager()
    @JvmStatic fun getInstance(): DiffManager = ApplicationManager.getApplication().getService(DiffManager::class.java) ?: default
  }
}

class DiffContentFactory {
  fun create(project: Project?, document: Document) = DocumentContent(document)
  fun create(project: Project?, text: String, type: FileType?) = DocumentContent(DocumentImpl(text), type)

  companion object {
    private val instance = DiffContentFactory()
    @JvmStatic fun getInstance() = instance
  }
}
