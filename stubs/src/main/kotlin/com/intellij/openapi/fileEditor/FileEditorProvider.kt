// Stand-in for the host's file editor providers: editors other than the text editor for the files they accept.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, HIDE_OTHER_EDITORS, PLACE_BEFORE_DEFAULT_EDITOR }

interface FileEditorProvider {
  fun accept(project: Project, file: VirtualFile): Boolean
  fun createEditor(project: Project, file: VirtualFile): FileEditor
  fun getEditorTypeId(): String
  fun getPolicy(): FileEditorPolicy

  companion object {
    @JvmField val EP_FILE_EDITOR_PROVIDER = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
  }
}
