/*
 * Defines the services the Android plugin provides to this code, found through an extension point
 * whose first registered implementation current() returns. Callers use it to find content, test
 * and linked modules, add or filter dependencies, look up import data, edit manifests and resource
 * files, check SDK, AndroidX and Compose use, and log hallucinated usages found in answer
 * fragments.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.intellij.lang.annotations.Language

/**
 * Interface defining methods that need to be implemented for
 * and supplied by the Android plugin that are specific to
 * Android plugin functionality.
 */
interface AndroidPluginServices {

  /**
   * One candidate import for a name, returned by getImportData; artifact and version stay null
   * unless the implementation knows which library provides the item.
   */
  data class ImportData(
    val importedItemFqName: String,
    val importedItemPackageName: String,
    val artifact: String? = null,
    val version: String? = null,
    val isExtension: Boolean = false,
  )

  fun getContentModules(project: Project) : Collection<Module>
  /**
   * By default the unit test module is the module passed in, and implementations may return null
   * instead.
   */
  fun getUnitTestModule(module: Module): Module? = module
  fun getInstrumentationModule(module: Module): Module? = module
  /**
   * The default returns null, meaning no package is known for the module.
   */
  fun getPackage(module: Module) : String? = null

  fun getLinkedModules(module: Module) : Collection<Module>
  fun addDependencies(module: Module, dependencies: List<DependencyInfo>)
  fun getCompatibleDependencies(module: Module, dependencies: List<DependencyInfo>): List<DependencyInfo>

  fun isPackageIndexed(packageName: String): Boolean
  fun getImportData(name: String): List<ImportData>

  fun addManifestFragment(project: Project, manifest: PsiFile, @Language("XML") fragment: String)
  fun getPrimaryManifest(module: Module): PsiFile?

  val isAndroidModuleFilter: ((Module) -> Boolean)

  fun getCurrentVersions(project: Project, artifact: String) : String?

  fun getResourceFolderType(file: VirtualFile?): String?
  fun getResourceFolderType(@Language("XML") fragment: String): String?

  fun addResourceFile(project: Project, @Language("XML") fragment: String, merge: Boolean = false): VirtualFile?
  fun addResourceFile(module: Module, @Language("XML") fragment: String, merge: Boolean = false): VirtualFile?

  fun isInAndroidSdk(element: PsiElement) : Boolean
  fun usesAndroidx(module: Module) : Boolean
  fun usesCompose(module: Module) : Boolean

  /** Checks whether the given existing code usages are valid or not
   */
  fun computeAndLogHallucinations(
    project: Project,
    fragments: List<CodeFragment>,
    originalAnswer: String,
    language: MimeType,
    metadata: SmlMetadata
  )

  companion object {
    private val EP_NAME = ExtensionPointName
      .create<AndroidPluginServices>("com.android.sml.androidPluginServices")
    // Takes the first entry of the extension list and returns null when no implementation is
    // registered, so every caller must handle null.
    fun current() : AndroidPluginServices? = EP_NAME.extensionList.firstOrNull()
  }
}
