// Stand-in for the host's Gradle project system: a module's declared dependencies are read from its build file (`libs.…` entries through the
// version catalog `gradle/libs.versions.toml`, where the project has one) and new ones written into its `dependencies` block. Gradle does not run,
// so a dependency resolves to what the build file declares, and a version is known when the repository stand-in holds it.
package com.android.tools.idea.projectsystem.gradle

import com.android.ide.common.repository.GradleCoordinate
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.ApplicationIdProvider
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.DependencyManagementException
import com.android.tools.idea.projectsystem.DependencyType
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir
import java.io.File

class GradleProjectSystem(val project: Project) : AndroidProjectSystem {
  override val syncManager = ProjectSystemSyncManager(project)

  override fun getModuleSystem(module: Module) = GradleModuleSystem(module)

  /** The `applicationId` that a build script in the project's folder, or a folder below it, sets. */
  override fun getApplicationIdProvider(runConfiguration: RunConfiguration) = project.basePath?.let { base ->
    File(base).walk().maxDepth(2).filter { it.name.startsWith("build.gradle") }
      .firstNotNullOfOrNull { Regex("""applicationId\s*=?\s*["']([\w.]+)["']""").find(it.readText())?.groupValues?.get(1) }
  }?.let(::ApplicationIdProvider)
}

class GradleModuleSystem(val module: Module) : AndroidModuleSystem {
  override val usesCompose get() = "compose" in text().orEmpty()

  private val buildFile get() = listOf("build.gradle.kts", "build.gradle").firstNotNullOfOrNull { module.guessModuleDir()?.findChild(it) }

  private fun text() = buildFile?.let { FileDocumentManager.getInstance().getDocument(it)?.text }

  /** The catalog's libraries by their accessor (`libs.androidx.core.ktx` for `androidx-core-ktx`), as `group:name:version`. */
  private fun catalog(): Map<String, String> {
    val toml = module.project.basePath?.let { File(it, "gradle/libs.versions.toml") }?.takeIf { it.isFile }?.readText() ?: return emptyMap()
    fun section(name: String) = toml.substringAfter("[$name]", "").substringBefore("\n[").lines()
      .mapNotNull { Regex("""^\s*([\w.-]+)\s*=\s*(.+)$""").find(it)?.destructured }.associate { (k, v) -> k to v.trim() }
    val versions = section("versions").mapValues { it.value.trim('"') }
    return section("libraries").mapNotNull { (alias, value) ->
      fun field(f: String) = Regex("""\b$f\s*=\s*"([^"]*)"""").find(value)?.groupValues?.get(1)
      val module = field("module") ?: field("group")?.let { g -> field("name")?.let { "$g:$it" } } ?: value.trim('"').substringBeforeLast(':')
      val version = field("version") ?: field("version.ref")?.let { versions[it] } ?: value.trim('"').split(':').getOrNull(2)
      ("libs." + alias.replace('-', '.').replace('_', '.')) to "$module:${version ?: "+"}"
    }.toMap()
  }

  /** The dependencies the build file declares. */
  private fun declared(): List<GradleCoordinate> {
    val text = text() ?: return emptyList()
    val libs = catalog()
    return Regex("""\b(?:implementation|api|debugImplementation|testImplementation|androidTestImplementation|annotationProcessor|kapt|ksp)\s*\(?\s*(?:["']([^"']+)["']|(libs\.[\w.]+))""")
      .findAll(text).mapNotNull { m -> GradleCoordinate.parseCoordinateString(m.groupValues[1].ifEmpty { libs[m.groupValues[2]] ?: "" }) }.toList()
  }

  fun getRegisteredDependency(coordinate: GradleCoordinate) = declared().firstOrNull { it.isSameArtifact(coordinate) }

  fun getResolvedDependency(coordinate: GradleCoordinate) = getRegisteredDependency(coordinate)

  /** The coordinates whose version the repository holds, then those it does not. */
  fun analyzeCoordinateCompatibility(coordinates: List<GradleCoordinate>): Pair<List<GradleCoordinate>, List<GradleCoordinate>> =
    coordinates.partition { c -> c.lowerBoundVersion in RepositoryUrlManager.get().getVersions(c.groupId, c.artifactId) }

  /** Writes the dependency at the end of the build file's `dependencies` block (made when missing), in the file's own quoting. */
  fun registerDependency(coordinate: GradleCoordinate, type: DependencyType) {
    val file = buildFile ?: throw DependencyManagementException("${module.name} has no build file")
    val document = FileDocumentManager.getInstance().getDocument(file) ?: throw DependencyManagementException("cannot read ${file.path}")
    val line = if (file.name.endsWith(".kts")) "${type.configuration}(\"$coordinate\")" else "${type.configuration} '$coordinate'"
    WriteCommandAction.runWriteCommandAction(module.project) {
      val block = Regex("""(?m)^dependencies\s*\{""").find(document.text)
      val end = block?.let { b -> var depth = 0; (b.range.last until document.textLength).first { i -> depth += mapOf('{' to 1, '}' to -1)[document.text[i]] ?: 0; depth == 0 } }
      if (end == null) document.insertString(document.textLength, "\ndependencies {\n    $line\n}\n") else document.insertString(end, "    $line\n")
      FileDocumentManager.getInstance().saveDocument(document)
    }
  }
}
