/*
 * Exposes an agent tool that builds the project with Gradle. createHandler asks GradlePathFinder
 * for a Gradle path, and if that call throws IllegalStateException it returns an inline handler
 * that replies with "Error" and the exception message. Otherwise GradleTaskFinder suggests
 * assemble tasks for that path, and GradleBuildHandler receives them as one string. restoreHandler
 * rebuilds a handler from a saved Response.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project

@ToolDescription(summary = "Builds the current project using Gradle",
    description = "Use this tool to build all the applications present in the current project.")
@ToolResult(description = "The output of the gradle build process")
class GradleBuildGenericTool : Tool<NoArgs>, GradleTool<NoArgs> {
    override val name = "gradle_build"

    override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
        val gradlePath = try {
            GradlePathFinder.suggestGradlePathForAgent(context.project)
        } catch (e: IllegalStateException) {
            // Report the lookup failure as the tool's result instead of building
            return object : ToolHandler {
                override val args = NoArgs

                override suspend fun handle(): Response {
                    return Response("Error",e.message)
                }
            }
        }
        val assembleTasks = GradleTaskFinder(context.project).suggestAssembleTasksForAgent(gradlePath)
        // The tasks are joined with single spaces, so tasks a and b become "a b" and an empty list
        // becomes an empty string.
        return GradleBuildHandler(context,assembleTasks.joinToString(" "))
    }

    override fun restoreHandler(project: Project, args: NoArgs, response: Response): ToolHandler {
        return GradleBuildRestoredHandler(response)
    }
}
