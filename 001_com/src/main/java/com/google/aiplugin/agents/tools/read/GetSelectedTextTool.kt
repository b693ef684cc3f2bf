/*
 * Returns the text the user has selected in the active editor, giving an empty string when no
 * editor is open or nothing is selected, and an error when aiexclude blocks the editor's file.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

class GetSelectedTextTool : Tool<NoArgs> {
  override val name = "get_selected_in_editor_text"
  override val description =
    """
        Retrieves the currently selected text from the active editor in JetBrains IDE.
        Use this tool when you need to access and analyze text that has been highlighted/selected by the user.
        Returns an empty string if no text is selected or no editor is open, or error if the file is blocked by aiexclude.
    """

  override suspend fun handle(project: Project, args: NoArgs): Response {
    val editor =
      runReadAction { FileEditorManager.getInstance(project).selectedTextEditor }
        ?: return Response("")
    if (AiExcludeService.getInstance(project).isFileExcluded(editor.virtualFile)) {
      return Response(null, "file blocked by aiexclude")
    }
    // The exclusion check runs before the selection is read, so an excluded file's selection is
    // never returned; a null selectedText, meaning no selection, becomes an empty string.
    return Response(runReadAction { editor.selectionModel.selectedText } ?: "")
  }
}
