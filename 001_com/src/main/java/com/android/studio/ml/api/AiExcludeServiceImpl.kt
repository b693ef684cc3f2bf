package com.android.studio.ml.api

import com.android.studio.ml.aiexclude.ExcludeFileParser
import com.android.studio.ml.aiexclude.PathPatternMatcher
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.AiExcludeService.ExclusionStatus
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * A project's instance answers for its own project; the application's instance is asked with the
 * project. Nearer `.aiexclude` files decide before farther ones, and within one file the last
 * matching rule decides, so a negated rule re-includes what an earlier rule excluded.
 */
class AiExcludeServiceImpl(private val project: Project? = null) : AiExcludeService {
  override fun isFileExcluded(file: VirtualFile) = isFileExcluded(project!!, file)

  override fun isFileExcluded(project: Project, file: VirtualFile) = runReadAction {
    ExcludeFileParser.getExcludeFilesFor(file, project).firstNotNullOfOrNull { excludeFile ->
      ExcludeFileParser.collectPatternsFor(excludeFile, project).lastOrNull { PathPatternMatcher.matches(file.path, it) }
    }?.isNegated == false
  }

  override fun getExclusionStatus(file: VirtualFile) = when {
    DumbService.isDumb(project!!) -> ExclusionStatus.INDEXING
    !isFileInProject(file, project) && !isPathInVcsRoot(file.path, project) -> ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    isFileExcluded(project, file) -> ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
    else -> ExclusionStatus.ALLOWED
  }

  companion object {
    /** Parsed rules of `.aiexclude` files under a VCS root but outside the project, which the index does not cover. */
    val excludeFilesOutsideProjectInsideVcsCache: Cache<VirtualFile, List<String>> = Caffeine.newBuilder().build()

    fun isFileInProject(file: VirtualFile, project: Project) = ProjectFileIndex.getInstance(project).isInContent(file)

    fun isPathInVcsRoot(path: String, project: Project) =
      ProjectLevelVcsManager.getInstance(project).allVersionedRoots.any { FileUtil.isAncestor(it.path, path, false) }
  }
}
