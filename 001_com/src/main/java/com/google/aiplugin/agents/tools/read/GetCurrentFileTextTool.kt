package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/**
 * Tool to retrieve the text content of the currently open file in the IntelliJ editor.
 *
 * This class implements the Tool interface to provide access to the text content
 * of the active file in the editor. It returns an empty string if no file is
 * currently open, and an error if the file is blocked by aiexclude.
 */
class GetCurrentFileTextTool : Tool<NoArgs> {
  override val name = "get_open_in_editor_file_text"

  @Suppress("ktlint:standard:max-line-length")
  override val description =
    "Retrieves the complete text content of the currently active file in the " +
      "JetBrains IDE editor.\n" +
      "Use this tool to access and analyze the file's contents for tasks such as " +
      "code review, " +
      "content inspection, or text processing.\n" +
      "Returns empty string if no file is currently open, or error if the file is " +
      "blocked by aiexclude."

  override suspend fun handle(project: Project, args: NoArgs): Response {
    // No selected text editor means an empty, non-error response. This differs from the error
    // returned for an excluded file.
    val editor =
      runReadAction { FileEditorManager.getInstance(project).selectedTextEditor }
        ?: return Response("")
    // The exclusion check runs before the document is touched, so an excluded file's text is never
    // read into the response.
    if (AiExcludeService.getInstance(project).isFileExcluded(editor.virtualFile)) {
      return Response(null, "file blocked by aiexclude")
    }
    // Text comes from the editor's document, not the file on disk, so unsaved edits are included.
    return Response(runReadAction { editor.document.text } ?: "")
  }
}
