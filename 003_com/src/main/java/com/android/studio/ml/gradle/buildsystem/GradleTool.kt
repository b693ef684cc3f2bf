package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.gson.Gson
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

/** A tool that reads or builds the project's Gradle model. */
interface GradleTool<Args : Any> : Tool<Args>

/** A Gradle sub-project by its path, such as `:app`. */
data class ProjectCoordinate(val subproject_path: String)

/** An artifact (a source set, such as `main`) of a Gradle sub-project. */
data class ArtifactCoordinate(val subproject_path: String, val artifact_name: String)

/** A Gradle sub-project's modules, one per source set. */
class GradleProjectData(val sourceSetModules: List<SourceSetModule>)

/** The tasks that build and test an artifact; null where it has none. */
class TasksData(val assembleTask: String?, val testTask: String?)

/**
 * A source set's module. By Gradle's naming, a test source set is `test` or ends in `Test` and its
 * test task bears its name; `main` is built by `assemble`, another source set by `<name>Classes`.
 */
class SourceSetModule(val module: Module, val sourceSetName: String) {
  val isTestArtifact: Boolean
    get() = sourceSetName == "test" || sourceSetName.endsWith("Test")

  fun toArtifact(subprojectPath: String) = ArtifactCoordinate(subprojectPath, sourceSetName)

  fun findTasksData() =
    TasksData(if (sourceSetName == "main") "assemble" else "${sourceSetName}Classes", sourceSetName.takeIf { isTestArtifact })
}

/** The sub-projects by Gradle path, from the source-set modules, linked as `<sub-project path>:<source set>`. */
fun buildModulesMap(project: Project): Map<String, GradleProjectData> =
  ModuleManager.getInstance(project).modules.mapNotNull { module ->
    val properties = ExternalSystemModulePropertyManager.getInstance(module)
    val id = properties.getLinkedProjectId()?.takeIf { properties.getExternalModuleType() == "sourceSet" } ?: return@mapNotNull null
    id.substringBeforeLast(':').ifEmpty { ":" } to SourceSetModule(module, id.substringAfterLast(':'))
  }.groupBy({ it.first }, { it.second }).mapValues { GradleProjectData(it.value) }

/** The main artifacts, among those [filter] keeps, of the sub-projects that no other sub-project consumes. */
fun topLevelArtifacts(
  project: Project,
  modulesByGradlePath: Map<String, GradleProjectData>,
  filter: (SourceSetModule) -> Boolean = { true },
): List<ArtifactCoordinate> {
  val consumers = ModuleManager.getInstance(project).moduleGraph(true)
  val pathOf = modulesByGradlePath.flatMap { (path, data) -> data.sourceSetModules.map { it.module to path } }.toMap()
  return modulesByGradlePath.flatMap { (path, data) ->
    data.sourceSetModules.filter { s ->
      s.sourceSetName == "main" && filter(s) && consumers.getOut(s.module).asSequence().all { pathOf[it] == null || pathOf[it] == path }
    }.map { it.toArtifact(path) }
  }
}

/** Runs [block] on a synced Gradle model; while a sync is needed or running, says so instead. */
fun handleCheckingSyncState(project: Project, block: () -> Response): Response {
  val syncManager = ProjectSystemUtil.getSyncManager(project)
  return when {
    syncManager.isSyncInProgress() -> Response(error = "Gradle sync in process. Wait until sync is completed and retry")
    syncManager.isSyncNeeded() -> Response(error = "Gradle sync needed for this project.")
    else -> block()
  }
}

fun createGson() = Gson()

/** The task's path in the build: `:app:assemble`, or `:assemble` in the root project. */
fun fullTaskPath(subprojectPath: String, task: String) = if (subprojectPath == ":") ":$task" else "$subprojectPath:$task"

fun errorNoModules() = Response(error = "No Gradle sub-projects found in the project.")

fun errorModuleNotFound(subprojectPath: String) = Response(error = "Gradle sub-project $subprojectPath not found.")

fun errorArtifactNotFoundInProject(artifactName: String, subprojectPath: String) =
  Response(error = "Artifact $artifactName not found in Gradle sub-project $subprojectPath.")

fun errorNoBuildFile(subprojectPath: String) = Response(error = "Gradle sub-project $subprojectPath has no build file.")
