// Stand-in for the host's project file index and root manager: a project's content is what lies under its base directory,
// with no libraries and no generated source roots.
package com.intellij.openapi.roots

import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex(private val project: Project) {
  fun isInContent(file: VirtualFile) = project.basePath?.let { FileUtil.isAncestor(it, file.path, false) } == true

  fun isInProject(file: VirtualFile) = isInContent(file)

  /** Whether the file, or a folder of the content above it, is one the file types ignore. */
  fun isExcluded(file: VirtualFile) =
    generateSequence(file) { it.parent }.takeWhile { isInContent(it) }.any { FileTypeRegistry.getInstance().isFileIgnored(it) }

  fun isInGeneratedSources(file: VirtualFile) = false

  fun isInLibraryClasses(file: VirtualFile) = false

  fun getContentRootForFile(file: VirtualFile): VirtualFile? =
    project.basePath?.takeIf { isInContent(file) }?.let { file.fileSystem.findFileByPath(it) }

  /** The folder of the file's module. */
  fun getContentRootForFile(file: VirtualFile, honorExclusion: Boolean): VirtualFile? =
    ModuleUtilCore.findModuleForFile(file, project)?.guessModuleDir()

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}

class ProjectRootManager(project: Project) {
  val fileIndex = ProjectFileIndex(project)

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectRootManager(project)
  }
}
