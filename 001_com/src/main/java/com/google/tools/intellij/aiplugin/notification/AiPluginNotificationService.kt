/*
 * Builds balloons in the product's notification group and shows them in the current project. The
 * sign-in balloon's action starts the login on the service's coroutine scope.
 */
package com.google.tools.intellij.aiplugin.notification

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelError
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.util.currentProject
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The product's balloons: the offer to sign in, and errors. */
@Service
class AiPluginNotificationService(private val scope: CoroutineScope) {
  fun notifyLogin() {
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
      .createNotification(SmlIjBundle.message("aiplugin.notification.login.text"), NotificationType.INFORMATION)
      .addAction(NotificationAction.create(SmlIjBundle.message("aiplugin.notification.login.action")) { _, notification ->
        notification.hideBalloon()
        // The action callback does not suspend, so the login runs in the service's scope. The
        // balloon is hidden first so it does not linger while sign-in proceeds.
        scope.launch { Authenticator.current().logIn() }
      })
      .notify(currentProject)
  }

  fun notifyError(error: ModelError) {
    // The error's title and message are shown as given, with no action attached.
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
      .createNotification(error.message, NotificationType.ERROR).setTitle(error.title).notify(currentProject)
  }

  companion object {
    const val GROUP = "Gemini"

    fun getInstance(): AiPluginNotificationService = service()
  }
}
