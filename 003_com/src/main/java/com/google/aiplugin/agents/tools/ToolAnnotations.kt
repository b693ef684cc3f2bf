package com.google.aiplugin.agents.tools

/** What a tool does and how the model should use it; [Tool.description] is made of it. */
@Target(AnnotationTarget.CLASS)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)

/** What a tool answers. */
@Target(AnnotationTarget.CLASS)
annotation class ToolResult(val description: String)

/** What an argument of a tool is. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ToolArgument(val description: String)
