/*
 * Reports IDE errors anonymously through the crash report service and tells the user the outcome
 * with balloon notifications. Its overrides give the base reporter a network sender, a localized
 * action label, and success and failure notifications. Both notifications go to the plugin's
 * feedback notification group and are marked not important. The id the sender returns is built
 * locally from the clock, not taken from the submission.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.google.cloud.tools.intellij.feedback.GoogleAnonymousFeedbackTask
import com.google.cloud.tools.intellij.feedback.GoogleFeedbackErrorReporterBase
import com.google.cloud.tools.intellij.feedback.HttpConnectionFactory
import com.google.cloud.tools.intellij.feedback.ProxyHttpConnectionFactory
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.diagnostic.DiagnosticBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationListener
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

class GoogleFeedbackErrorReporter : GoogleFeedbackErrorReporterBase() {

  private class NetworkFeedbackSender : GoogleAnonymousFeedbackTask.FeedbackSender {
    /**
     * A null or empty description is replaced with "No error description", so the crash report
     * never carries a blank description.
     */
    override fun sendFeedback(cause: Throwable, errorDescription: String?): String {
      CrashReportService.getInstance().submitCrashReport(
        connectionFactory, cause,
        errorDescription.takeIf { !it.isNullOrEmpty() } ?: "No error description"
      )
      // The submission time serves as the report id
      return System.currentTimeMillis().toString()
    }

    companion object {
      /**
       * Held in the companion, so one proxy-aware connection factory is shared by every sender
       * instance rather than rebuilt per report.
       */
      private val connectionFactory: HttpConnectionFactory = ProxyHttpConnectionFactory()
    }
  }

  /**
   * The getter makes a new sender on each access. This is cheap because the sender holds no state
   * of its own beyond the shared factory.
   */
  override val feedbackSender: GoogleAnonymousFeedbackTask.FeedbackSender
    get() = NetworkFeedbackSender()

  override val reportActionText: String
    get() = SmlIjBundle.message("aiplugin.feedback.error.message")

  /**
   * Without a project argument, the platform shows the notification at application level.
   */
  override fun notifySuccess(project: Project?) {
    NotificationGroupManager.getInstance()
      .getNotificationGroup("com.google.tools.intellij.aiplugin.feedback")
      .createNotification(
        DiagnosticBundle.message("error.report.title"),
        "Submitted",
        NotificationType.INFORMATION
      )
      .setImportant(false)
      .notify(project)
  }

  /**
   * A null message is shown as empty text. The URL-opening listener lets links in the failure
   * message open in a browser.
   */
  override fun notifyFailure(project: Project?, message: String?) {
    NotificationGroupManager.getInstance()
      .getNotificationGroup("com.google.tools.intellij.aiplugin.feedback")
      .createNotification(
        DiagnosticBundle.message("error.report.title"),
        message ?: "",
        NotificationType.ERROR
      )
      .setListener(NotificationListener.URL_OPENING_LISTENER)
      .setImportant(false)
      .notify(project)
  }
}
