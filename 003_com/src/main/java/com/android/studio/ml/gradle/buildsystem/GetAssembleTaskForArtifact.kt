/*
 * Answers an agent tool call with the full Gradle task path that assembles one artifact of a
 * sub-project. The handler runs inside a read action and resolves the coordinate through the
 * Gradle-path map to its source-set entry. It reads that entry's assemble task from its tasks data
 * and joins it with the sub-project path. Each failed step returns its own error Response instead
 * of throwing.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction

@ToolResult(
  description = "The name of the Gradle task to run"
)
@ToolDescription(
  summary = "Returns the name of the task to build the given artifact",
  """The input should not be inferred from path and other data. It should be based on returned values """ +
  "of get_gradle_artifact_from_file\n"
)
class GetAssembleTaskForArtifact : Tool<ArtifactCoordinate>, GradleTool<ArtifactCoordinate> {
  override val name = NAME

  override fun getRunningDisplayText(args: ArtifactCoordinate) =
    "Finding assemble task for ${args.subproject_path}:${args.artifact_name}"

  override fun getCompletedDisplayText(args: ArtifactCoordinate) =
    "Found assemble task for ${args.subproject_path}:${args.artifact_name}"

  override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler =
    Handler(context, args)

  private class Handler(
    override val context: ToolContext,
    override val args: ArtifactCoordinate,
  ) : ToolHandler {
    override suspend fun handle(): Response = readAction {
      val project = context.project
      handleCheckingSyncState(project) {
        val modulesByGradlePath = buildModulesMap(project)
        // An empty map is reported apart from a missing sub-project, so the caller can tell a
        // project with no modules from a wrong path.
        if (modulesByGradlePath.isEmpty()) return@handleCheckingSyncState errorNoModules()
        val data = modulesByGradlePath[args.subproject_path]
          ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)
        // Matches the source set by exact name, and when several share that name the first one is
        // used.
        val artifact = data.sourceSetModules.firstOrNull {
          it.sourceSetName == args.artifact_name
        } ?: return@handleCheckingSyncState errorArtifactNotFoundInProject(
          args.artifact_name,
          args.subproject_path
        )
        val assembleTaskData = artifact.findTasksData().assembleTask
        if (assembleTaskData != null) {
          Response(fullTaskPath(args.subproject_path, assembleTaskData))
        } else {
          Response(
            error = "Missing assemble task data for artifact ${args.artifact_name}" +
                       " for gradle project ${args.subproject_path}",
            toolExecutionStatus = Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA
          )
        }
      }
    }
  }

  companion object {
    const val NAME = "get_assemble_task_for_artifact"
  }
}
