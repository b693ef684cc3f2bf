/*
 * Runs in the background with no cancel button. It enables the API only when its state is reported
 * disabled and turns any failure into an error balloon.
 */
package com.google.tools.intellij.aiplugin.onboarding.controller

import com.android.studio.ml.ModelError
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.tools.intellij.aiplugin.SmlIjBundle.message
import com.google.tools.intellij.aiplugin.enablement.AiPluginApiEnablementService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities

/** Enables the code-assist API in the chosen Cloud project where it is disabled, for [controller]'s page; a failure is told in a balloon. */
class EnableApiTask(project: Project, val controller: GcpProjectSelectionController, title: String) : Task.Backgroundable(project, title, false) {
  override fun run(indicator: ProgressIndicator) {
    try {
      val enablement = AiPluginApiEnablementService.getInstance()
      // Any other reported state leaves the project untouched.
      if (enablement.serviceState() == AiPluginApiEnablementService.ServiceState.DISABLED) enablement.enableService()
    } catch (e: Exception) {
      // Uses the server's JSON error message if there is one, then the exception's message, then
      // an empty string.
      val detail = (e as? GoogleJsonResponseException)?.details?.message ?: e.message ?: ""
      // The balloon is posted to the Swing event thread instead of being shown from the task's
      // background thread.
      SwingUtilities.invokeLater {
        AiPluginNotificationService.getInstance().notifyError(ModelError.Error(message("aiplugin.error.fail.enable.api.title.text"), detail, listOf("SubmitFeedback")))
      }
    }
  }
}
