// Stand-in for the host's file editors: FileEditor, TextEditor, FileEditorManager and its listener topic, and a FileDocumentManager that saves to disk.
package com.intellij.openapi.fileEditor

import com.intellij.mock.MockFileDocumentManagerImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

/** Disposed when its file is closed. */
interface FileEditor : Disposable {
  val component: JComponent
  val file: VirtualFile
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
  fun isFileOpen(file: VirtualFile) = file in openFiles

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}

/** The core's document manager, whose saveDocument writes the document's text, in its file's line separators, to the file. */
class SavingFileDocumentManager : MockFileDocumentManagerImpl(null, ::DocumentImpl) {
  override fun saveDocument(document: Document) {
    val file = getFile(document)?.takeIf { it.isValid && it.isWritable } ?: return
    LoadTextUtil.write(null, file, this, StringUtil.convertLineSeparators(document.text, file.detectedLineSeparator ?: "\n"), document.modificationStamp)
  }
}

/** A change of the selected file: [newFile] is null when no file stays open. */
class FileEditorManagerEvent(val manager: FileEditorManager, val oldFile: VirtualFile?, val newFile: VirtualFile?)

/** Told on the project's message bus as files open, close and are selected in its editors. */
interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
  fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
  fun selectionChanged(event: FileEditorManagerEvent) {}

  companion object {
    @JvmField val FILE_EDITOR_MANAGER: com.intellij.util.messages.Topic<FileEditorManagerListener> =
      com.intellij.util.messages.Topic(FileEditorManagerListener::class.java, com.intellij.util.messages.Topic.BroadcastDirection.TO_PARENT)
  }
}
