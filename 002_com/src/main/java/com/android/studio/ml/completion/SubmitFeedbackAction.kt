/*
 * Opens the feedback dialog from a menu. update shows the action only while FeedbackSubmitter
 * reports that it is available. actionPerformed launches showFeedbackDialog on the injected
 * coroutine scope, so the handler does not block on the dialog.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.FeedbackSubmitter
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitFeedbackAction(private val coroutineScope: CoroutineScope) :
  AnAction(SmlBundle.message("sml.aiplugin.submit.feedback.action.text")) {

  override fun actionPerformed(e: AnActionEvent) {
    coroutineScope.launch { FeedbackSubmitter.getInstance().showFeedbackDialog() }
  }

  /**
   * BGT runs update on a background thread rather than the UI thread.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = FeedbackSubmitter.isAvailable()
  }
}
