/*
 * Defines the web_search tool: its argument, the interface of its handler, and the tool that makes
 * a handler for each call.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult

/** The query to search the web for. */
data class WebSearchArgs(val query: String)

/** A call of [WebSearchTool]: searches the web for [args]' query. */
interface WebSearchHandler : ToolHandler {
  /**
   * Narrows args, so a handler reads the query without a cast.
   */
  override val args: WebSearchArgs
}

@ToolDescription(
  summary = "Searches the web for the given query and summarizes the results",
  instructions = "Use it for information that is not in the project, such as library documentation or recent releases.",
  examples = []
)
@ToolResult("A summary of the search results, or an error message if the search could not run.")
class WebSearchTool : Tool<WebSearchArgs> {
  /**
   * The name the model calls the tool by.
   */
  override val name = "web_search"
  override val icon = BasicToolIcon.WEB

  /**
   * Shown while the call runs; the next one is shown once it ends.
   */
  override fun getRunningDisplayText(args: WebSearchArgs) = "Searching the web: ${args.query}"

  override fun getCompletedDisplayText(args: WebSearchArgs) = "Searched the web: ${args.query}"

  /**
   * Each call gets a new handler, bound to that call's context and query.
   */
  override fun createHandler(context: ToolContext, args: WebSearchArgs): ToolHandler = WebSearchHandlerImpl(context, args)
}
