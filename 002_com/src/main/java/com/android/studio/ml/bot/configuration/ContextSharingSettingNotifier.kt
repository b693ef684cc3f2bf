/*
 * Decides whether the user should be asked to choose if this project's context is shared, and if
 * so posts one important information balloon. The checks run in order, and any failing one returns
 * silently: a current authenticator must exist and be authorized, onboarding must not be finished,
 * the app-wide mode must be AskPerProject, and the project value must still be Unknown. The yes
 * and no actions store OptedIn or OptedOut for the project and hide the balloon. The configure
 * action hides it and opens the settings dialog.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

import icons.SmlIcons

import java.util.NoSuchElementException

object ContextSharingSettingNotifier {

  fun showNotificationIfNecessary(project: Project) {
    // Do nothing if we're not authenticated at all.
    val authenticator =
      try {
        Authenticator.current()
      } catch (e: NoSuchElementException) {
        // A missing current authenticator shows up as NoSuchElementException and is handled like a
        // signed-out user.
        return
      }
    if (!authenticator.isAuthorized()) return

    // Do nothing if the user has already completed onboarding.
    val onboardingProvider = ModelProvider.activeModelProvider().createOnboardingProvider(project)
    // Reads the onboarding state's value at the moment of the call, so a later change does not
    // affect this call.
    if (onboardingProvider.onboardingState.currentState.value == OnboardingState.State.ONBOARDED) return

    // Do nothing if the user already decided on the global level, or if they already selected the
    // project-specific value.
    val applicationModel = service<StudioBotAppSettings>()
    if (applicationModel.contextSharingMode != ContextSharingMode.AskPerProject) return
    val projectSettings = project.service<StudioBotProjectSettings>()
    // Once either answer has been stored, this check ends every later call before a notification
    // is built.
    if (projectSettings.getProjectContextSharing() !=
      StudioBotProjectSettingsImpl.ProjectContextSharing.Unknown) {
      return
    }

    NotificationGroupManager.getInstance()
      .getNotificationGroup("Gemini: Select context sharing setting")
      .createNotification(
        SmlBundle.message("sml.studiobot.settings.codeSharing.notification.text"),
        NotificationType.INFORMATION
      )
      .setImportant(true)
      .setTitle(SmlBundle.message("sml.studiobot.settings.codeSharing.notification.title"))
      .setIcon(SmlIcons.BotToolWindow)
      .addAction(
        NotificationAction.create(
          SmlBundle.message("sml.studiobot.settings.codeSharing.notification.yes")
        ) { _, notification ->
          projectSettings.setProjectContextSharing(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn)
          notification.hideBalloon()
        }
      )
      .addAction(
        NotificationAction.create(
          SmlBundle.message("sml.studiobot.settings.codeSharing.notification.no")
        ) { _, notification ->
          projectSettings.setProjectContextSharing(StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut)
          notification.hideBalloon()
        }
      )
      .addAction(
        NotificationAction.create(
          SmlBundle.message("sml.studiobot.settings.codeSharing.notification.configure")
        ) { _, notification ->
          notification.hideBalloon()
          // This action stores no value, so the project stays Unknown and a later call can show
          // the balloon again.
          ShowSettingsUtil.getInstance().showSettingsDialog(project, StudioBotConfigurable::class.java)
        }
      )
      .notify(project)
  }
}
