/*
 * Answers an agent tool call with the absolute path of a sub-project's build file. Inside a read
 * action it scans every module that carries a Gradle facet and takes each module's linked external
 * project id as its Gradle path. On the first exact match it returns that module's build file
 * path. If nothing matches, it returns a module-not-found error.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet
import com.android.tools.idea.gradle.project.model.gradleModuleModel
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.facet.ProjectFacetManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.progress.ProgressManager

@ToolResult(
  description = "The path to the build file or an error if it the sub-project was not found."
)
@ToolDescription(
  summary = "Returns the location of the build file for the given sub-project",
  "The project path can be queried via tools like get_gradle_artifact_from_file."
)
class GetBuildFileLocation : Tool<ProjectCoordinate>, GradleTool<ProjectCoordinate> {
  override val name = NAME

  override fun getRunningDisplayText(args: ProjectCoordinate) =
    "Finding build file for ${args.subproject_path}"

  override fun getCompletedDisplayText(args: ProjectCoordinate) =
    "Found build file for ${args.subproject_path}"

  override fun createHandler(context: ToolContext, args: ProjectCoordinate): ToolHandler =
    Handler(context, args)

  private class Handler(override val context: ToolContext, override val args: ProjectCoordinate) : ToolHandler {
    override suspend fun handle(): Response = readAction {
      val project = context.project
      handleCheckingSyncState(project) {
        // Despite its name, projectFacetManager holds the project's Gradle facets, not the
        // manager.
        val projectFacetManager = ProjectFacetManager.getInstance(project).getFacets(GradleFacet.getFacetTypeId())
        for (facet in projectFacetManager) {
          // Lets a cancelled read action stop between facets instead of finishing the whole scan.
          ProgressManager.checkCanceled()
          val module = facet.module
          // Modules with no linked project id cannot match a Gradle path, so they are skipped.
          val gradlePath = ExternalSystemModulePropertyManager.getInstance(module).getLinkedProjectId() ?: continue
          if (gradlePath == args.subproject_path) {
            val filePath = module.gradleModuleModel?.buildFilePath?.absolutePath
            // If the matching module's model or build file path is null, this yields
            // errorNoBuildFile, and the scan stops here without checking later facets.
            return@handleCheckingSyncState (filePath?.let { Response(it) }
                                            ?: errorNoBuildFile(args.subproject_path))
          }
        } // no else, go to the end and return an error
        errorModuleNotFound(args.subproject_path)
      }
    }
  }

  companion object {
    const val NAME = "get_build_file_location"
  }
}
