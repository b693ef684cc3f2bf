/*
 * Shows a one-off informational balloon welcoming the user, guarded by a persisted settings flag.
 */
package com.google.tools.intellij.aiplugin.notification

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.currentProject
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service

/** The welcome tour after onboarding: its tips shown once per installation. */
@Service
class AiPluginGotItToolTipsService {
  fun showWelcomeTour() {
    val settings = AiPluginSettingsProvider.getInstance()
    if (settings.getGotItTooltipsShown()) return
    // The flag is set before the balloon is created, so even if building or showing it throws,
    // later calls still return at the check above.
    settings.setGotItTooltipsShown(true)
    // Uses the product's shared notification group and the project with a selected editor, or else
    // the first open one.
    NotificationGroupManager.getInstance().getNotificationGroup(AiPluginNotificationService.GROUP)
      .createNotification(SmlIjBundle.message("aiplugin.gotit.welcome.text"), NotificationType.INFORMATION)
      .setTitle(SmlIjBundle.message("aiplugin.gotit.welcome.title"))
      .notify(currentProject)
  }
}
