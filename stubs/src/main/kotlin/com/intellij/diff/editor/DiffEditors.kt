// Stand-in for the host's diff editor tab: a file standing for a request, and the provider of its editor, which shows the request's viewer.
package com.intellij.diff.editor

import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

class DiffVirtualFile(val request: DiffRequest) : LightVirtualFile(request.title ?: "Diff", PlainTextFileType.INSTANCE, "")

class DiffEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile) = file is DiffVirtualFile
  override fun getEditorTypeId() = "diff"
  override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    val request = (file as DiffVirtualFile).request
    val viewer = (request.getUserData(DiffUserDataKeysEx.FORCE_DIFF_TOOL) ?: FrameDiffTool(::UnifiedDiffViewer)).createComponent(project, request)
    viewer.init()
    return object : FileEditor {
      override val component = viewer.component
      override val file = file
      override val name = "Diff"
      // Closing the tab disposes nothing here, so the viewer outlives it, unlike the host, where
      // closing a diff editor disposes what shows the diff.
      override fun dispose() {}
    }
  }
}
