// Stand-in for the host's editor tab titles: a file's tab shows its name.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object EditorTabPresentationUtil {
  fun getEditorTabTitle(project: Project, file: VirtualFile): String = file.presentableName
}
