// Stand-in for the host's project manager: the projects the host opened, while they are not disposed.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager

open class ProjectManager(private vararg val projects: Project) {
  val openProjects: Array<Project> get() = projects.filterNot { it.isDisposed }.toTypedArray()

  companion object {
    @JvmStatic fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
  }
}
