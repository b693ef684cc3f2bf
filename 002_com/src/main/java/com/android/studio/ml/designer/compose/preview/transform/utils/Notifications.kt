package com.android.studio.ml.designer.compose.preview.transform.utils

import com.android.studio.ml.StudioGeminiBundle
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/** Shows [message] as an error of the Gemini group, with [actions] under it. */
fun showErrorNotification(message: String, project: Project?, actions: List<NotificationAction>) {
  NotificationGroupManager.getInstance().getNotificationGroup("Gemini").createNotification(message, NotificationType.ERROR)
    .apply { actions.forEach { addAction(it) } }
    .notify(project)
}

/** A notification action that closes its notification and runs [retry]. */
fun createRetryAction(retry: () -> Unit): NotificationAction =
  NotificationAction.create(StudioGeminiBundle.message("designer.action.retry")) { _, notification ->
    notification.hideBalloon()
    retry()
  }
