// Stand-in for the host's ProjectLocator: the core's copy, whose withPreferredProject the core's document manager calls, with the look-up of a file's projects; first on the class path.
package com.intellij.openapi.project

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

class ProjectLocator {
  /** The open projects whose content holds [file]. */
  fun getProjectsForFile(file: VirtualFile): Collection<Project?> =
    ProjectManager.getInstance().openProjects.filter { ProjectFileIndex.getInstance(it).isInContent(file) }

  companion object {
    private val instance = ProjectLocator()

    @JvmStatic fun getInstance() = instance

    /** The host finds a file's projects by their content alone, so a preferred project changes nothing. */
    @JvmStatic fun withPreferredProject(file: VirtualFile, project: Project): AccessToken = AccessToken.EMPTY_ACCESS_TOKEN
  }
}
