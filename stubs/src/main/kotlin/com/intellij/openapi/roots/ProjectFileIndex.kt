// Stand-in for the host's project file index: a project's content is what lies under its base directory.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  fun isInContent(file: VirtualFile) = project.basePath?.let { FileUtil.isAncestor(it, file.path, false) } == true

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}
