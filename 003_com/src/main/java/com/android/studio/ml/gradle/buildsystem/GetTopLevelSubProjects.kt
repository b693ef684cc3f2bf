/*
 * Exposes a no-argument agent tool that returns the main artifacts of the top-level sub-projects
 * as a JSON array. handle runs in a read action and passes its work to handleCheckingSyncState. An
 * empty map from buildModulesMap yields the no-modules error. Otherwise topLevelArtifacts selects
 * the artifacts from the project and that map, and Gson serializes them.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.application.readAction

@ToolDescription(
    summary = "Returns the main artifacts of the top level sub-projects",
    instructions = "Top level sub-projects means that they are not consumed by other projects. This includes apps and libraries with no consumers.",
)
@ToolResult(
    description = """Returns a JSON array of objects containing the following information:
- subproject_path: Gradle path of the sub-project
- artifact_name: Name of the artifact in this sub-project
Returns an empty array ([]) if no artifacts are found."""
)
class GetTopLevelSubProjects : Tool<NoArgs>, GradleTool<NoArgs> {
    override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
        return Handler(context, args)
    }

    override val name = NAME
    /**
     * Among the tools here, only this one overrides icon.
     */
    override val icon = AndroidToolIcon.GRADLE_SUBPROJECT
    private class Handler(
        override val context: ToolContext,
        override val args: NoArgs
    ) : ToolHandler {
        /**
         * The read action blocks concurrent writes, so the module data stays the same while the
         * map is built and queried.
         */
        override suspend fun handle(): Response = readAction {
            val project = context.project
            handleCheckingSyncState(project) {
                val modulesByGradlePath = buildModulesMap(project)
                if (modulesByGradlePath.isEmpty()) {
                    return@handleCheckingSyncState errorNoModules()
                }

                // The choice of which sub-projects count as top level is made inside
                // topLevelArtifacts. The tool description promises those that no other project
                // consumes.
                val matchingArtifacts =
                    topLevelArtifacts(project, modulesByGradlePath)
                val resultJson = createGson().toJson(matchingArtifacts)
                Response(resultJson)
            }
        }
    }

    override fun getRunningDisplayText(args: NoArgs): String {
        return "Finding top level sub-project artifacts"
    }

    override fun getCompletedDisplayText(args: NoArgs): String {
        return "Found top level sub-project artifacts"
    }

    companion object {
        const val NAME = "get_top_level_sub_projects"
    }
}
