// Stand-in for the host's module manager and module utilities: a project is one module, named as the project, holding what lies under the project's base folder.
package com.intellij.openapi.module

import com.intellij.mock.MockComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.graph.Graph
import com.intellij.util.graph.GraphGenerator
import com.intellij.util.graph.InboundSemiGraph

class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module> get() = arrayOf(moduleOf(project))

  fun moduleGraph(includeTests: Boolean): Graph<Module> = GraphGenerator.generate(object : InboundSemiGraph<Module> {
    override fun getNodes() = modules.toList()

    override fun getIn(n: Module) = emptyList<Module>().iterator()
  })

  companion object {
    private val KEY = Key.create<Module>("project.module")
    @JvmStatic fun getInstance(project: Project) = ModuleManager(project)
    internal fun moduleOf(project: Project): Module = project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, ProjectModule(project))
  }
}

object ModuleUtilCore {
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    if (ProjectFileIndex.getInstance(project).isInContent(file)) ModuleManager.moduleOf(project) else null

  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? = element.containingFile?.virtualFile?.let { findModuleForFile(it, element.project) }
}

private class ProjectModule(private val owner: Project) : MockComponentManager(null, owner), Module {
  private val content = object : GlobalSearchScope(owner) {
    override fun contains(file: VirtualFile) = ProjectFileIndex.getInstance(owner).isInContent(file)
    override fun isSearchInModuleContent(aModule: Module) = aModule === this@ProjectModule
    override fun isSearchInLibraries() = false
  }
  private val all get() = GlobalSearchScope.allScope(owner)

  override fun getProject() = owner
  override fun getName() = owner.name
  override fun getModuleScope() = content
  override fun getModuleWithLibrariesScope() = all
  override fun getModuleWithDependenciesScope() = content
  override fun getModuleWithDependenciesAndLibrariesScope(includeTests: Boolean) = all
  override fun getModuleWithDependentsScope() = content
  override fun getModuleTestsWithDependentsScope() = content
  override fun getModuleRuntimeScope(includeTests: Boolean) = all
}
