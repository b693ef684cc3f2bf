/*
 * Exposes an agent tool that turns a sub-project path and an artifact name into the full Gradle
 * task path that runs that artifact's tests. createHandler makes a Handler for each call. Its
 * handle method runs inside a read action and hands its lookup to handleCheckingSyncState. The
 * lookup narrows one step at a time: the module map from buildModulesMap, the entry for
 * subproject_path, the source-set module named artifact_name, and then the testTask from
 * findTasksData. Each step that finds nothing returns its own error Response rather than throwing.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction

@ToolDescription(
    summary = "Returns the name of the task to run a test for the given artifact",
    instructions = "Use this to know how to run the tests on an artifact. " +
            "If you need to find this artifact, you can use " +
            "${GetTestArtifacts.NAME} from the main artifact. " +
            "This must be called on a test artifact type only.\n\n" +
            "The input should not be inferred from path and other data. " +
            "It should be based on returned values of get_gradle_artifact_from_file.",
)
@ToolResult(description = "A task name to run tests in Gradle")
class GetTestTaskForArtifact : Tool<ArtifactCoordinate>,GradleTool<ArtifactCoordinate> {
    /**
     * This holds the same string as NAME in the companion object.
     */
    override val name: String = "get_test_task_for_artifact"

    override fun createHandler(context: ToolContext, args: ArtifactCoordinate): ToolHandler {
        return Handler(context,args)
    }

    override fun getRunningDisplayText(args: ArtifactCoordinate): String {
        return "Finding test task for ${args.subproject_path}:${args.artifact_name}"
    }

    override fun getCompletedDisplayText(args: ArtifactCoordinate): String {
        return "Found test task for ${args.subproject_path}:${args.artifact_name}"
    }

    private class Handler(
        override val context: ToolContext,
        override val args: ArtifactCoordinate
    ) : ToolHandler {
        override suspend fun handle(): Response = readAction {
            val project = context.project
            handleCheckingSyncState(project) {
                val modulesByGradlePath = buildModulesMap(project)
                if (modulesByGradlePath.isEmpty()) {
                    return@handleCheckingSyncState errorNoModules()
                }

                val projectData = modulesByGradlePath[args.subproject_path]
                    ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)

                // find returns the first source-set module whose sourceSetName equals the
                // argument, so the match is exact and case-sensitive.
                val sourceSetModule = projectData.sourceSetModules.find {
                    it.sourceSetName == args.artifact_name
                } ?: return@handleCheckingSyncState errorArtifactNotFoundInProject(
                    args.artifact_name,
                    args.subproject_path
                )

                val testTask = sourceSetModule.findTasksData().testTask
                if (testTask != null) {
                    // The success payload is a plain task path string built by fullTaskPath from
                    // the sub-project path and the task name, not JSON.
                    Response(fullTaskPath(args.subproject_path, testTask))
                } else {
                    // An artifact that exists but has no test task is reported with
                    // GRADLE_ERR_MISSING_DATA, which keeps this case apart from the not-found
                    // errors above.
                    Response(
                        error = "Missing test data for artifact " +
                                "'${args.artifact_name}' for gradle project ${args.subproject_path}",
                        toolExecutionStatus = Response.ToolExecutionStatus.GRADLE_ERR_MISSING_DATA
                    )
                }
            }
        }
    }

    companion object {
        const val NAME = "get_test_task_for_artifact"
    }
}
