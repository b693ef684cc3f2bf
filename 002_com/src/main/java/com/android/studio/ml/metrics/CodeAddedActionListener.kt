/*
 * Marks, on the shared metrics service, which code-adding action is in progress around editor
 * typing and newline actions, so that document changes made meanwhile are attributed to it. Each
 * before-callback sets Typing or NewLine, and the matching after-callback resets the action to
 * Unknown.
 */
package com.android.studio.ml.metrics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionResult
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.AnActionListener
import com.intellij.openapi.editor.actions.EnterAction
import com.intellij.openapi.editor.actions.StartNewLineAction

internal class CodeAddedActionListener : AnActionListener {
  init {
    // The action history is tracked from the start, along with the code-added metrics.
    ActionHistoryTracker.getInstance()
  }

  override fun beforeEditorTyping(c: Char, dataContext: DataContext) {
    SmlCodeAddedMetricsService.getInstance().setCodeAddingAction(CodeAddingAction.Typing)
  }

  override fun afterEditorTyping(c: Char, dataContext: DataContext) {
    SmlCodeAddedMetricsService.getInstance().clearCodeAddingAction()
  }

  /**
   * Only EnterAction and StartNewLineAction are marked here; any other action leaves the current
   * action untouched.
   */
  override fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
    if (action.isNewlineAction()) {
      SmlCodeAddedMetricsService.getInstance().setCodeAddingAction(CodeAddingAction.NewLine)
    }
  }

  override fun afterActionPerformed(
    action: AnAction,
    event: AnActionEvent,
    result: AnActionResult,
  ) {
    // This uses the same newline check as beforeActionPerformed, so every NewLine that is set here
    // gets cleared.
    if (action.isNewlineAction()) {
      SmlCodeAddedMetricsService.getInstance().clearCodeAddingAction()
    }
  }

  private fun AnAction.isNewlineAction(): Boolean {
    return this is EnterAction || this is StartNewLineAction
  }
}
