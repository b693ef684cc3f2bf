// Stand-in for the host's VCS manager: a project's VCS root is the nearest folder at or above its base directory holding a .git.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFile

class ProjectLevelVcsManager(private val project: Project) {
  val allVersionedRoots: Array<VirtualFile>
    get() = listOfNotNull(
      generateSequence(project.basePath?.let { StandardFileSystems.local().findFileByPath(it) }) { it.parent }
        .firstOrNull { it.findChild(".git") != null }
    ).toTypedArray()

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectLevelVcsManager(project)
  }
}
