package com.android.studio.ml.gradle.buildsystem

import com.intellij.openapi.project.Project

object GradlePathFinder {
  /** The path the agent builds: the root project's; throws [IllegalStateException] when there are no sub-projects. */
  fun suggestGradlePathForAgent(project: Project): String {
    check(buildModulesMap(project).isNotEmpty()) { "No Gradle sub-projects found in the project." }
    return ":"
  }
}

/** Finds the tasks the agent runs to build the project. */
class GradleTaskFinder(private val project: Project) {
  /** The assemble tasks of the top-level artifacts at or under [gradlePath]. */
  fun suggestAssembleTasksForAgent(gradlePath: String): List<String> {
    val modulesByGradlePath = buildModulesMap(project)
    return topLevelArtifacts(project, modulesByGradlePath)
      .filter { gradlePath == ":" || it.subproject_path == gradlePath || it.subproject_path.startsWith("$gradlePath:") }
      .mapNotNull { artifact ->
        modulesByGradlePath.getValue(artifact.subproject_path).sourceSetModules.first { it.sourceSetName == artifact.artifact_name }
          .findTasksData().assembleTask?.let { fullTaskPath(artifact.subproject_path, it) }
      }
  }

  fun suggestedBuildTasksForAgent() = suggestAssembleTasksForAgent(":")
}
