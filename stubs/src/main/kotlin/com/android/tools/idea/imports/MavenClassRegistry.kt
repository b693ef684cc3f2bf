// Stand-in for the host's index of the classes that Maven artifacts hold: the classes in the jars of the newest version of each artifact
// in the repository stand-in's folder (RepositoryUrlManager), read once.
package com.android.tools.idea.imports

import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import java.util.zip.ZipFile

/** A class [importedItemFqName] in [importedItemPackageName], held by [artifact] (`group:name`) at [version]. */
data class LibraryImportData(val artifact: String, val importedItemFqName: String, val importedItemPackageName: String, val version: String)

object MavenClassRegistry {
  private val classes: Map<String, List<LibraryImportData>> by lazy {
    val root = RepositoryUrlManager.get().root
    root.walk().filter { it.isDirectory && it.parentFile?.parentFile != null }.mapNotNull { versionDir ->
      val name = versionDir.parentFile.name
      val group = versionDir.parentFile.parentFile.relativeTo(root).path.replace('/', '.').replace('\\', '.')
      val newest = RepositoryUrlManager.get().getVersions(group, name).lastOrNull()?.toString()
      versionDir.takeIf { it.name == newest }?.listFiles { f -> f.name == "$name-$newest.jar" }?.firstOrNull()?.let { jar ->
        ZipFile(jar).use { z -> z.entries().toList().map { it.name }.filter { it.endsWith(".class") && '$' !in it }.map { it.removeSuffix(".class").replace('/', '.') } }
          .map { LibraryImportData("$group:$name", it, it.substringBeforeLast('.', ""), newest!!) }
      }
    }.flatten().groupBy { it.importedItemFqName.substringAfterLast('.') }
  }

  fun findLibraryData(simpleName: String): List<LibraryImportData> = classes[simpleName].orEmpty()

  fun isPackageIndexed(packageName: String) = classes.values.any { l -> l.any { it.importedItemPackageName == packageName } }
}
