// Stand-in for the host's module roots: a module's content root is its folder, its source roots the standard source folders found there; no source is generated.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.jps.model.java.JpsModuleSourceRootType

class ModuleRootManager private constructor(private val module: Module) {
  val contentRoots: Array<VirtualFile> get() = listOfNotNull(module.guessModuleDir()).toTypedArray()

  fun getSourceRoots(type: JpsModuleSourceRootType<*>): List<VirtualFile> =
    (type as JavaSourceRootType).folders.mapNotNull { module.guessModuleDir()?.findFileByRelativePath(it) }

  companion object {
    @JvmStatic fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

object GeneratedSourcesFilter {
  @JvmStatic fun isGeneratedSourceByAnyFilter(file: VirtualFile, project: Project) = false
}
