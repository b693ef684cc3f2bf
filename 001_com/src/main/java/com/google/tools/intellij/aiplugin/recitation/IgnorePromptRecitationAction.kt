/*
 * Dismisses the prompt citations held by the focused editor's recitation gutter renderer and then
 * redraws the gutter for that file. If the editor, renderer, project or virtual file is missing,
 * the action returns without doing anything.
 */
package com.google.tools.intellij.aiplugin.recitation

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor

/** Action to ignore the prompt recitation shown in the editor. */
class IgnorePromptRecitationAction : AnAction() {

  override fun actionPerformed(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val renderer = RecitationGutterActionIconRenderer.getRendererForEditor(editor) ?: return
    val project = editor.project ?: return
    val tracking = RecitationTrackingService.getInstance(project)
    // The citations are removed from the project tracking service before the redraw, so the new
    // render no longer shows them.
    tracking.removePromptCitation(renderer.promptCitations)
    // Re-render the recitation gutter in every text editor showing this file.
    FileEditorManager.getInstance(editor.project!!)
      .getAllEditors(editor.virtualFile ?: return)
      .filterIsInstance<TextEditor>()
      .forEach {
        // The gutter service is application-level, and it renders each open text editor of this
        // file.
        service<RecitationGutterService>()
          .render(it.editor)
      }
  }
}
