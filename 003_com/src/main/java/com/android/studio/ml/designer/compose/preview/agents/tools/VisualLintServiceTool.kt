/*
 * Lets an agent check a composable's previews for visual lint issues. The tool finds the file by
 * its absolute path and has VisualLintService analyze it. It answers with a numbered list in which
 * each issue names the files it concerns, relative to the project.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintService
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

/** The composable whose previews to check, and the absolute path of its file. */
data class VisualLintArgs(val composableName: String, val filePath: String)

@ToolDescription(
  summary = "Checks the rendered previews of a composable for visual lint issues",
  description = "Use this tool to get the issues report of a composable: its visual lint issues, numbered from 1, or that none were found.",
)
class VisualLintServiceTool : Tool<VisualLintArgs> {
  override val name = "visual_lint_service_tool"

  override fun getDisplayText(args: VisualLintArgs) = "Checking ${args.composableName} for visual issues"

  override suspend fun handle(project: Project, args: VisualLintArgs): Response {
    // A path the local file system does not know ends the call with an error response, not an
    // exception.
    val file = LocalFileSystem.getInstance().findFileByPath(args.filePath) ?: return Response(error = "file not found")
    val issues = VisualLintService.analyze(project, file, args.composableName)
    return Response(if (issues.isEmpty()) "No visual lint issues found." else issues.withIndex().joinToString("\n") { formatString(it.value, project, it.index) })
  }
}

/** The issue numbered from [index] + 1, with the project files it concerns. */
fun formatString(issue: VisualLintRenderIssue, project: Project, index: Int): String {
  // A file under the project's base path is shown relative to it; other files, or all files when
  // there is no base path, keep their full path.
  val files = issue.affectedFiles.joinToString { f -> project.basePath?.let { f.path.removePrefix("$it/") } ?: f.path }
  // For example, index 0 gives "1. summary: description", with an indented Files line only when
  // the issue has affected files.
  return "${index + 1}. ${issue.summary}: ${issue.description}" + if (files.isEmpty()) "" else "\n   Files: $files"
}
