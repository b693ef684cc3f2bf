/*
 * Exposes an agent tool that, given a Gradle sub-project path, lists that sub-project's test
 * artifacts as a JSON array. The tool supplies its name and progress texts, and createHandler
 * builds a Handler for each call that holds the context and arguments. Handler.handle runs under
 * an IntelliJ read action and passes its lookup as a block to handleCheckingSyncState. The block
 * returns early with an error Response when there are no modules or the path is unknown, and
 * otherwise serializes the matching artifacts with the Gson from createGson.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.ModuleManager

@ToolDescription(
    summary = "Returns the test artifacts for a main artifact of specified sub-project",
    instructions = "The project path can be queried via tools like get_gradle_artifact_from_file.",
)
@ToolResult(description = """Returns a JSON array of objects, each representing a test artifact for the requested sub-project, containing the following information:
- subproject_path: Gradle path of the sub-project
- artifact_name: Name of the artifact in this sub-project
Returns an empty array ([]) if no test artifacts are found.""")
class GetTestArtifacts : Tool<ProjectCoordinate>, GradleTool<ProjectCoordinate> {
    override val name: String = NAME
    override fun getRunningDisplayText(args: ProjectCoordinate): String {
        return "Finding test artifact for ${args.subproject_path}"
    }

    override fun getCompletedDisplayText(args: ProjectCoordinate): String {
        return "Found test artifact for ${args.subproject_path}"
    }

    override fun createHandler(
        context: ToolContext,
        args: ProjectCoordinate
    ): ToolHandler {
        return Handler(context, args)
    }

    private class Handler(
        override val context: ToolContext,
        override val args: ProjectCoordinate
    ) : ToolHandler {
        override suspend fun handle(): Response = readAction {
            val project = context.project

            handleCheckingSyncState(project) {
                val modules = ModuleManager.getInstance(project).modules
                // This checks the IDE's module list directly, before any Gradle path map is built.
                if (modules.isEmpty()) {
                    return@handleCheckingSyncState errorNoModules()
                }

                val modulesByGradlePath = buildModulesMap(project)
                val projectData = modulesByGradlePath[args.subproject_path]
                    ?: return@handleCheckingSyncState errorModuleNotFound(args.subproject_path)

                // The test flag is taken from each source-set module, and toArtifact pairs each
                // one with the requested path. If none match, Gson writes an empty list as "[]",
                // which is still a successful Response.
                val artifacts = projectData.sourceSetModules.filter {
                    it.isTestArtifact
                }.map { it.toArtifact(args.subproject_path) }
                Response(createGson().toJson(artifacts))
            }
        }
    }
    companion object {
        /**
         * GetTestTaskForArtifact's instructions embed this constant, so renaming it changes that
         * text as well.
         */
        const val NAME = "get_test_artifacts_for_sub_project"
    }
}
