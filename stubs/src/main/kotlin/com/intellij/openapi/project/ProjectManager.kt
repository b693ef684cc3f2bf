// Stand-in for the host's project manager: the projects the host opened, while they are not disposed; the project locator's look-up among them.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

open class ProjectManager(private vararg val projects: Project) {
  val openProjects: Array<Project> get() = projects.filterNot { it.isDisposed }.toTypedArray()

  companion object {
    @JvmStatic fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
  }
}

/** The core's [ProjectLocator] can't be made or asked: the host's finds the open projects whose content holds a file. */
object HostProjectLocator {
  fun getProjectsForFile(file: VirtualFile): Collection<Project?> =
    ProjectManager.getInstance().openProjects.filter { ProjectFileIndex.getInstance(it).isInContent(file) }
}

fun ProjectLocator.Companion.getInstance() = HostProjectLocator
