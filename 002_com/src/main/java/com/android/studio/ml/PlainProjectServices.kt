package com.android.studio.ml

import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.imports.MavenClassRegistry
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findOrCreateDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The plug-in services of a project without the Android project model: its modules, the build
 * dependencies that the dependency handler of its project system keeps, resource files under a
 * module's `src/main/res`, the classes of the artifacts the IDE indexes, and no Android packages,
 * manifests or SDK.
 */
class PlainProjectServices : AndroidPluginServices {
  /** The dependency handler that applies to the project system of [module]'s project, with that system. */
  private fun <T> withHandler(module: Module, default: T, f: (AndroidDependencyHandler<AndroidProjectSystem>, AndroidProjectSystem) -> T): T {
    val system = ProjectSystemUtil.getProjectSystem(module.project)
    return AndroidDependencyHandler.EP_NAME.extensionList.firstOrNull { it.isApplicable(system) }?.let { f(it, system) } ?: default
  }

  override fun getContentModules(project: Project): Collection<Module> = ModuleManager.getInstance(project).modules.toList()
  override fun getLinkedModules(module: Module): Collection<Module> = listOf(module)
  override fun addDependencies(module: Module, dependencies: List<DependencyInfo>) = withHandler(module, Unit) { h, s -> h.addDependencies(s, module, dependencies) }
  override fun getCompatibleDependencies(module: Module, dependencies: List<DependencyInfo>) =
    withHandler(module, emptyList()) { h, s -> h.getCompatibleDependencies(s, module, dependencies) }
  override fun isPackageIndexed(packageName: String) = MavenClassRegistry.isPackageIndexed(packageName)
  override fun getImportData(name: String) =
    MavenClassRegistry.findLibraryData(name).map { AndroidPluginServices.ImportData(it.importedItemFqName, it.importedItemPackageName, it.artifact, it.version) }
  override fun addManifestFragment(project: Project, manifest: PsiFile, fragment: String) = Unit
  override fun getPrimaryManifest(module: Module): PsiFile? = null
  override val isAndroidModuleFilter: (Module) -> Boolean = { false }
  override fun getCurrentVersions(project: Project, artifact: String): String? = null
  override fun getResourceFolderType(file: VirtualFile?): String? = file?.parent?.name?.substringBefore('-')?.takeIf { file.parent?.parent?.name == "res" }

  /** By the root tag: `resources` holds values, a selector, shape or vector is drawn, any other tag is a view of a layout. */
  override fun getResourceFolderType(fragment: String): String? = Regex("""<([\w.:-]+)""").findAll(fragment).map { it.groupValues[1] }.firstOrNull { it != "?xml" }?.let {
    when (it) { "resources" -> "values"; "selector", "shape", "vector", "layer-list", "animated-vector" -> "drawable"; "menu", "navigation" -> it; else -> "layout" }
  }

  /** Into the first module that has a `src/main` folder. */
  override fun addResourceFile(project: Project, fragment: String, merge: Boolean): VirtualFile? =
    getContentModules(project).firstOrNull { it.guessModuleDir()?.findFileByRelativePath("src/main") != null }?.let { addResourceFile(it, fragment, merge) }

  /** A new file under the module's `src/main/res` folder of the fragment's type; [merge] adds the values to a values file already there. */
  override fun addResourceFile(module: Module, fragment: String, merge: Boolean): VirtualFile? {
    val type = getResourceFolderType(fragment) ?: return null
    val name = if (type == "values") Regex("""<(string|color|dimen|style)\b""").find(fragment)?.let { "${it.groupValues[1]}s" } ?: "values" else "${type}_snippet"
    return runWriteAction {
      val folder = module.guessModuleDir()?.findOrCreateDirectory("src/main/res/$type") ?: return@runWriteAction null
      val existing = folder.findChild("$name.xml")
      if (merge && type == "values" && existing != null) {
        val old = String(existing.contentsToByteArray())
        val values = fragment.substringAfter("<resources>").substringBeforeLast("</resources>").trimEnd()
        existing.also { it.setBinaryContent(old.replaceAfterLast("</resources>", "").replaceFirst(Regex("</resources>$"), Regex.escapeReplacement("$values\n</resources>")).toByteArray()) }
      }
      else generateSequence(1) { it + 1 }.map { if (it == 1) "$name.xml" else "$name$it.xml" }.first { folder.findChild(it) == null }
        .let { folder.createChildData(this, it).also { f -> f.setBinaryContent(fragment.toByteArray()) } }
    }
  }
  override fun isInAndroidSdk(element: PsiElement) = false
  override fun usesAndroidx(module: Module) = false
  override fun usesCompose(module: Module) = false
  override fun computeAndLogHallucinations(project: Project, fragments: List<CodeFragment>, originalAnswer: String, language: MimeType, metadata: SmlMetadata) = Unit
}
