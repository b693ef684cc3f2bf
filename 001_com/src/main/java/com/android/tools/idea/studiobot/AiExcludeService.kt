package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Tells whether the project's `.aiexclude` files keep a file away from the AI features. */
interface AiExcludeService {
  fun isFileExcluded(file: VirtualFile): Boolean

  fun isFileExcluded(project: Project, file: VirtualFile): Boolean

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus

  enum class ExclusionStatus { ALLOWED, EXCLUDED, EXCLUDED_BY_AIEXCLUDE, EXCLUDED_BY_GITIGNORE, NOT_IN_PROJECT_OR_VCS, INDEXING }

  companion object {
    fun getInstance(project: Project): AiExcludeService = project.getService(AiExcludeService::class.java)
  }
}
