package com.google.aiplugin.agents

import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.project.Project
import kotlin.reflect.full.findAnnotation

/**
 * A tool (i.e., a function) that's available to an agent.
 */
public interface Tool<Args : Any> {
  /**
   * A name that can be used as the final component of a Python name when building a class like
   * `[Project].activeFile`
   */
  public val name: String

  /**
   * A description that can be used for the tool; by default, its [ToolDescription] and [ToolResult], each
   * trimmed of its common indent.
   */
  public val description: String
    get() {
      val d = this::class.findAnnotation<ToolDescription>()
      return (listOfNotNull(d?.summary, d?.description, d?.instructions) + d?.examples.orEmpty() +
        listOfNotNull(this::class.findAnnotation<ToolResult>()?.description)).filter { it.isNotBlank() }.joinToString("\n") { it.trimIndent() }
    }

  /** How the tool is shown to the user, if at all. */
  public val icon: ToolIcon? get() = null

  /**
   * Indicate how the tool should be displayed to the user.
   *
   * Defaults to the name if not provided.
   */
  public fun getDisplayText(args: Args): String = name

  /** Shown while a call waits for the user, if it ever does. */
  public val statusMessage: String? get() = null

  /** Shown while a call runs. */
  public fun getRunningDisplayText(args: Args): String = getDisplayText(args)

  /** Shown once a call is done. */
  public fun getCompletedDisplayText(args: Args): String = getDisplayText(args)

  /**
   * Handles a call to the tool; by default, through a handler of [createHandler].
   */
  public suspend fun handle(project: Project, args: Args): Response = createHandler(ToolContext(project), args).handle()

  /** A handler of one call; by default, one that calls [handle]. */
  public fun createHandler(context: ToolContext, args: Args): ToolHandler = CallHandler(this, context, args) { handle(context.project, args) }

  /** A handler showing an earlier call and its recorded [response]; it runs nothing again. */
  public fun restoreHandler(project: Project, args: Args, response: Response): ToolHandler? =
    CallHandler(this, ToolContext(project), args) { response }

  private class CallHandler(override val tool: Tool<*>, override val context: ToolContext, override val args: Any?, val call: suspend () -> Response) : ToolHandler {
    override suspend fun handle() = call()
  }
}
