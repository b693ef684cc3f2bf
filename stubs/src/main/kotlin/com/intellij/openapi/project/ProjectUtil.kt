// Stand-in for the host's project and module folder look-ups: the folder at the project's base path, a module's own folder.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ProjectModule
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

fun Module.guessModuleDir(): VirtualFile? = (this as? ProjectModule)?.dir?.let { LocalFileSystem.getInstance().findFileByPath(it) }

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project) = project.guessProjectDir()
}
