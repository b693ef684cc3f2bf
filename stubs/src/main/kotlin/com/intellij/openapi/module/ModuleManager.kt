// Stand-in for the host's module manager and module utilities: a project is one module, named as the project, holding what lies under the project's base folder;
// a Gradle build adds one module for each project its settings file includes, holding what lies under that project's folder.
package com.intellij.openapi.module

import com.intellij.mock.MockComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.graph.Graph
import com.intellij.util.graph.GraphGenerator
import com.intellij.util.graph.InboundSemiGraph
import java.io.File

class ModuleManager private constructor(private val project: Project) {
  val modules: Array<Module> get() = (listOf(moduleOf(project)) + included(project)).toTypedArray()

  fun moduleGraph(includeTests: Boolean): Graph<Module> = GraphGenerator.generate(object : InboundSemiGraph<Module> {
    override fun getNodes() = modules.toList()

    override fun getIn(n: Module) = emptyList<Module>().iterator()
  })

  companion object {
    private val KEY = Key.create<Module>("project.module")
    @JvmStatic fun getInstance(project: Project) = ModuleManager(project)
    private val INCLUDED = Key.create<Map<String, Module>>("project.includedModules")
    internal fun moduleOf(project: Project): Module = project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, ProjectModule(project, project.basePath, project.name))

    /** The modules of the Gradle projects that `include` names in the settings file, by the path of their folder; made once a folder exists. */
    internal fun included(project: Project): Collection<Module> {
      val base = project.basePath ?: return emptyList()
      val settings = listOf("settings.gradle.kts", "settings.gradle").map { File(base, it) }.firstOrNull { it.isFile } ?: return emptyList()
      val paths = Regex("""include\s*\(?([^)\n]*)""").findAll(settings.readText()).flatMap { Regex("""["']:?([^"']+)["']""").findAll(it.groupValues[1]) }.map { it.groupValues[1] }
      val known = project.getUserData(INCLUDED).orEmpty()
      val all = paths.map { File(base, it.replace(':', '/')).path to it }.filter { File(it.first).isDirectory }
        .associate { (dir, path) -> dir to (known[dir] ?: ProjectModule(project, dir, "${project.name}.${path.replace(':', '.')}")) }
      project.putUserData(INCLUDED, all)
      return all.values
    }
  }
}

object ModuleUtilCore {
  /** The module of the deepest folder holding the file. */
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    if (ProjectFileIndex.getInstance(project).isInContent(file))
      ModuleManager.included(project).filter { FileUtil.isAncestor((it as ProjectModule).dir!!, file.path, false) }.maxByOrNull { (it as ProjectModule).dir!!.length } ?: ModuleManager.moduleOf(project)
    else null

  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? = element.containingFile?.virtualFile?.let { findModuleForFile(it, element.project) }
}

/** A module holding what lies under the folder [dir]. */
internal class ProjectModule(private val owner: Project, val dir: String?, private val name: String) : MockComponentManager(null, owner), Module {
  private val content = object : GlobalSearchScope(owner) {
    override fun contains(file: VirtualFile) = dir != null && FileUtil.isAncestor(dir, file.path, false)
    override fun isSearchInModuleContent(aModule: Module) = aModule === this@ProjectModule
    override fun isSearchInLibraries() = false
  }
  private val all get() = GlobalSearchScope.allScope(owner)

  override fun getProject() = owner
  override fun getName() = name
  override fun getModuleScope() = content
  override fun getModuleWithLibrariesScope() = all
  override fun getModuleWithDependenciesScope() = content
  override fun getModuleWithDependenciesAndLibrariesScope(includeTests: Boolean) = all
  override fun getModuleWithDependentsScope() = content
  override fun getModuleTestsWithDependentsScope() = content
  override fun getModuleRuntimeScope(includeTests: Boolean) = all
}
