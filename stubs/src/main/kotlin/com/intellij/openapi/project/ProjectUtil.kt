// Stand-in for the host's project folder look-up: the folder at the project's base path.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

object ProjectUtil {
  @JvmStatic fun guessProjectDir(project: Project) = project.guessProjectDir()
}
