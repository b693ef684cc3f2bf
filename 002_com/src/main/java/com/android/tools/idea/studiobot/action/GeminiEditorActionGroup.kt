package com.android.tools.idea.studiobot.action

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup

/** The editor's group of AI actions, shown while the assistant is available in an editor. */
class GeminiEditorActionGroup : DefaultActionGroup() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEditorActionGroupVisible(e)
  }

  companion object {
    /** Whether the assistant is available and the event has a project and an editor. */
    fun isEditorActionGroupVisible(e: AnActionEvent): Boolean =
      e.project != null && e.getData(CommonDataKeys.EDITOR) != null && StudioBot.getInstance().isAvailable

    /** Whether the event's file may be sent to the model: no `.aiexclude` rule keeps it out. */
    fun isActionAllowedByAiExclude(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return false
      return !StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)
    }
  }
}
