/*
 * Declares the read_url tool, whose instructions warn the model that every read needs user
 * approval. It builds a new ReadUrlHandlerImpl for each live call and rebuilds a non-fetching
 * handler when a saved call is restored.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project

@ToolDescription(
    summary = "Retrieves the contents of the given URL",
    instructions =
        "Each time you request to read a URL, the user has to approve it. The user may deny a request, in which case you should not try reading the same URL again.",
    examples = []
)
@ToolResult(
    "The contents of the URL, or an error message if the URL could not be read or if the user did not approve the request."
)
class ReadUrlTool : Tool<ReadUrlArgs> {
    override val name = "read_url"
    override val icon = BasicToolIcon.WEB

    override fun getRunningDisplayText(args: ReadUrlArgs): String {
        return "Reading URL: ${args.url}"
    }

    override fun getCompletedDisplayText(args: ReadUrlArgs): String {
        return "Read URL: ${args.url}"
    }

    override fun createHandler(context: ToolContext, args: ReadUrlArgs): ToolHandler {
        return ReadUrlHandlerImpl(context, args)
    }

    override fun restoreHandler(
        project: Project,
        args: ReadUrlArgs,
        response: Response
    ): ToolHandler {
        // Approval is inferred from the saved status. Page text gives true, "Error: User did not
        // approve…" gives false, and a null status also gives false because null == false is
        // false.
        return RestoredReadUrlHandler(
            args,
            null,
            wasApproved = response.status?.startsWith("Error: ") == false
        )
    }
}
