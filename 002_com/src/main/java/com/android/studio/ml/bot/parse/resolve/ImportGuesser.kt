/*
 * Finds candidate imports for an unresolved simple name and ranks them by priority. getImportsFor
 * searches the current modules through ProjectSearcher and drops ignored names and packages,
 * constructors, and class members that are neither static nor inside a companion object. It then
 * splits the public matches into Kotlin stdlib, Java platform, Compose, AndroidX and Android SDK
 * groups, whose priority depends on the analysis language and on what the modules use. Name-index
 * results from CombinedSimpleNameRegistry are merged in, and the combined list is sorted by
 * priority and deduplicated by fully qualified name.
 */
package com.android.studio.ml.bot.parse.resolve

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.bot.getCurrentModules
import com.android.studio.ml.bot.parse.Visibility
import com.android.studio.ml.bot.parse.getEffectiveVisibility
import com.android.studio.ml.bot.parse.getFqName
import com.android.studio.ml.bot.parse.getPackageName
import com.android.studio.ml.bot.parse.isExtensionDeclaration
import com.android.studio.ml.bot.parse.packageName
import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.idea.base.projectStructure.ModuleInfoProviderUtils
import org.jetbrains.kotlin.idea.base.psi.kotlinFqName
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.psiUtil.getContainingClassOrObject

const val ANDROIDX_PREFIX = "androidx."
const val KOTLIN_PREFIX = "kotlin."
const val COMPOSE_NAME = "compose"
const val ANDROID_PREFIX = "android."

// Package prefixes of the well-known Java built-in libraries.
val WELL_KNOWN_JAVA_PACKAGE_PREFIXES = setOf(
  "java.io", "java.lang", "java.math", "java.net", "java.nio", "java.text", "java.time", "java.util")


/**
 * Lower values rank first in getImportsFor. Compose matches also use -1 when a module uses
 * Compose, which puts them ahead of HIGHEST_PRIORITY.
 */
const val HIGHEST_PRIORITY = 0
const val HIGH_PRIORITY = 1
const val MEDIUM_PRIORITY = 2
const val LOW_PRIORITY = 3

/**
 * Adjusts the priority of an import based on its name, if it's a direct import or not.
 *
 * @param priority The base priority to assign at a minimum.
 */
private fun ImportData.withPriority(priority: Int): PrioritizedImportData {
  // For example, fq name a.b.Outer.Inner in package a.b gives the short name Outer.Inner, which
  // holds a dot, so it is forced to LOW_PRIORITY. a.b.Outer keeps the requested priority.
  val shortName = this.importedItemFqName.removePrefix(this.importedItemPackageName + ".")
  val newPriority = if (shortName.contains('.')) LOW_PRIORITY else priority
  return PrioritizedImportData(this, newPriority)
}

/**
 * Returns whether the given [PsiElement] is a "well-known" import from the Java built-in libraries.
 */
private fun PsiElement.isWellKnownJavaImport(): Boolean {
  // The dot boundary means java.utilx does not match java.util, while java.util.concurrent does.
  val packageName = this.packageName ?: return false
  return WELL_KNOWN_JAVA_PACKAGE_PREFIXES.any { packagePrefix -> packageName == packagePrefix || packageName.startsWith("$packagePrefix.") }
}

/**
 * analysisContext supplies the default language and the file whose modules are searched.
 */
class ImportGuesser(
  val project: Project,
  val analysisContext: PsiElement,
) {
  private fun toImportData(element: PsiElement): ImportData? {
    // For example, "<library Gradle: com.example:lib:1.2@aar>" becomes "com.example:lib:1.2",
    // giving artifact com.example:lib and version 1.2. Other module names give a null artifact and
    // version.
    val moduleName = ModuleInfoProviderUtils.getModuleInfo(element).name.asString()
    // Gradle library modules carry the library coordinates in their name.
    val library =
      if (!moduleName.startsWith("<library Gradle: ")) null
      else moduleName.removePrefix("<library Gradle: ").dropLast(1).substringBeforeLast("@")

    // Returns null when no fq name is found, or when neither the element nor its file yields a
    // package name.
    return ImportData(
      importedItemFqName = element.getFqName() ?: return null,
      importedItemPackageName =
        element.getPackageName() ?: element.containingFile.getPackageName() ?: return null,
      artifact = library?.substringBeforeLast(":"),
      version = library?.substringAfterLast(":"),
      element.isExtensionDeclaration(),
    )
  }

  private fun List<PsiElement>.toImportsWithPriority(priority: Int): List<PrioritizedImportData> {
    // Elements that toImportData cannot convert are dropped.
    return mapNotNull { element -> toImportData(element)?.withPriority(priority) }
  }

  private fun ignorePackage(pkg: String): Boolean {
    // This is a prefix match, so subpackages of java.awt are ignored too.
    val ignoreList = listOf("java.awt")
    return ignoreList.any { pkg.startsWith(it) }
  }

  private fun ignoreName(name: String): Boolean {
    // This is an exact match: only the bare name R yields no imports.
    val ignoreList = listOf("R")
    return ignoreList.contains(name)
  }

  /**
   * elementFilter narrows the PSI search results and indexFilter narrows the registry results. The
   * language decides which groups rank first.
   */
  fun getImportsFor(
    name: String,
    language: Language? = analysisContext.language,
    elementFilter: (PsiElement) -> Boolean = { true },
    indexFilter: (ImportData) -> Boolean = { true },
  ): List<PrioritizedImportData> {
    if (ignoreName(name)) return emptyList()

    // The same modules drive both the search and the usesCompose and usesAndroidx checks below.
    val modules = getCurrentModules(project, analysisContext.containingFile)
    // With a null service, the Compose, AndroidX and Android groups are empty, and indexed Compose
    // names fall to LOW_PRIORITY.
    val service = AndroidPluginServices.current()
    // Kotlin declarations inside a companion object pass the filters. distinctBy keeps the first
    // element for each Kotlin fq name.
    val matches =
      ProjectSearcher.findElements(project, modules, name)
        .asSequence()
        .filter(elementFilter)
        .filterNot { it.containingFile.getPackageName()?.let(this::ignorePackage) == true }
        .filterNot { it is PsiMethod && it.isConstructor }
        .filterNot { it is KtConstructor<*> }
        .filterNot { it is PsiMember && it.containingClass != null && !it.hasModifierProperty(PsiModifier.STATIC) }
        .filterNot { (it as? KtDeclaration)?.getContainingClassOrObject()?.let { klass -> (klass as? KtObjectDeclaration)?.isCompanion() != true } == true }
        .distinctBy { it.kotlinFqName }
        .toList()

    // This group checks the element's own package. It ranks HIGHEST in Kotlin code and MEDIUM
    // otherwise.
    val kotlinStdLibMatches =
      matches
        .filter { it.getEffectiveVisibility() == Visibility.PUBLIC && it.getPackageName()?.startsWith("kotlin.") == true }
        .toImportsWithPriority(if (language is KotlinLanguage) HIGHEST_PRIORITY else MEDIUM_PRIORITY)
    // Well-known Java packages rank HIGHEST in Java code and MEDIUM otherwise.
    val javaPlatformMatches =
      matches
        .filter { it.getEffectiveVisibility() == Visibility.PUBLIC && it.isWellKnownJavaImport() }
        .toImportsWithPriority(if (language is JavaLanguage) HIGHEST_PRIORITY else MEDIUM_PRIORITY)
    // This group applies only to Kotlin and matches any file package containing "compose".
    val composeMatches =
      if (service == null || language !is KotlinLanguage) emptyList()
      else
        matches
          .filter { it.getEffectiveVisibility() == Visibility.PUBLIC && it.containingFile.getPackageName()?.contains("compose") == true }
          .toImportsWithPriority(if (modules.any { service.usesCompose(it) }) -1 else LOW_PRIORITY)
    // Packages containing "compose" are excluded here because they belong to the Compose group.
    val androidXMatches =
      if (service == null) emptyList()
      else
        matches
          .filter { it.getEffectiveVisibility() == Visibility.PUBLIC && it.containingFile.getPackageName()?.let { name -> name.startsWith("androidx.") && !name.contains("compose") } == true }
          .toImportsWithPriority(if (modules.any { service.usesAndroidx(it) }) HIGHEST_PRIORITY else LOW_PRIORITY)
    // Android SDK matches get HIGH_PRIORITY whatever the language, unless withPriority lowers
    // nested names.
    val androidMatches =
      if (service == null) emptyList()
      else
        matches
          .filter { it.getEffectiveVisibility() == Visibility.PUBLIC && service.isInAndroidSdk(it) && it.getPackageName()?.startsWith("android.") == true }
          .toImportsWithPriority(HIGH_PRIORITY)

    // sortedBy is stable, so at equal priority indexed matches precede the other groups and
    // survive the final distinctBy. Indexed names containing "compose" are kept only for Kotlin.
    val indexedMatches = CombinedSimpleNameRegistry.lookup(name)
      .filter(indexFilter)
      .map { it.withPriority(if (modules.any { module -> service?.usesCompose(module) == true } && "compose" in it.importedItemFqName) HIGH_PRIORITY else LOW_PRIORITY) }
      .filter { "compose" !in it.import.importedItemFqName || language is KotlinLanguage }

    // Lower priority values come first; the first entry per imported name wins.
    return listOf(
        indexedMatches,
        composeMatches,
        kotlinStdLibMatches,
        javaPlatformMatches,
        androidXMatches,
        androidMatches
      )
      .flatten()
      .sortedBy { it.priority }
      .distinctBy { it.import.importedItemFqName }
  }
}
