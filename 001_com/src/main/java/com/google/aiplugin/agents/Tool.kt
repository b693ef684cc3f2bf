package com.google.aiplugin.agents

import com.intellij.openapi.project.Project

/**
 * A tool (i.e., a function) that's available to an agent.
 */
public interface Tool<Args> {
  /**
   * A name that can be used as the final component of a Python name when building a class like
   * `[Project].activeFile`
   */
  public val name: String

  /**
   * A description that can be used for the tool.
   */
  public val description: String

  /**
   * Indicate how the tool should be displayed to the user.
   *
   * Defaults to the name if not provided.
   */
  public fun getDisplayText(args: Args): String = name

  /**
   * Handles a call to the tool.
   */
  public suspend fun handle(project: Project, args: Args): Response
}
