package com.android.studio.ml

import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The plug-in services of a project without the Android project model: its modules, and no
 * Android packages, manifests, resources, SDK, build dependencies or index of artifacts.
 */
class PlainProjectServices : AndroidPluginServices {
  override fun getContentModules(project: Project): Collection<Module> = ModuleManager.getInstance(project).modules.toList()
  override fun getLinkedModules(module: Module): Collection<Module> = listOf(module)
  override fun addDependencies(module: Module, dependencies: List<DependencyInfo>) = Unit
  override fun getCompatibleDependencies(module: Module, dependencies: List<DependencyInfo>) = emptyList<DependencyInfo>()
  override fun isPackageIndexed(packageName: String) = false
  override fun getImportData(name: String) = emptyList<AndroidPluginServices.ImportData>()
  override fun addManifestFragment(project: Project, manifest: PsiFile, fragment: String) = Unit
  override fun getPrimaryManifest(module: Module): PsiFile? = null
  override val isAndroidModuleFilter: (Module) -> Boolean = { false }
  override fun getCurrentVersions(project: Project, artifact: String): String? = null
  override fun getResourceFolderType(file: VirtualFile?): String? = null
  override fun getResourceFolderType(fragment: String): String? = null
  override fun addResourceFile(project: Project, fragment: String, merge: Boolean): VirtualFile? = null
  override fun addResourceFile(module: Module, fragment: String, merge: Boolean): VirtualFile? = null
  override fun isInAndroidSdk(element: PsiElement) = false
  override fun usesAndroidx(module: Module) = false
  override fun usesCompose(module: Module) = false
  override fun computeAndLogHallucinations(project: Project, fragments: List<CodeFragment>, originalAnswer: String, language: MimeType, metadata: SmlMetadata) = Unit
}
