/*
 * Posts build-expiry messages as warning or error balloons in the "Gemini" notification group,
 * with the running build number filled in, and switches to the UI thread when needed. If that
 * group is not registered, the safe calls skip the notification without any error.
 */
package com.android.studio.ml

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.util.ui.UIUtil

/**
 * An implementation that shows a notification when this build of Studio is expired.
 */
class ExpirationNotifierImpl : ExpirationNotifier {
  /**
   * Read once at construction, so both messages carry the same build string.
   */
  val buildNumber: String = ApplicationInfo.getInstance().build.asString()

  override fun showBuildDeprecated() {
    val message = StudioGeminiBundle.message("notification.build.is.deprecated", buildNumber)
    UIUtil.invokeLaterIfNeeded {
      NotificationGroup.findRegisteredGroup("Gemini")
        ?.createNotification(message, NotificationType.WARNING)
        ?.notify(null)
    }
  }

  override fun showBuildUnsupported() {
    val message = StudioGeminiBundle.message("notification.build.is.unsupported", buildNumber)
    UIUtil.invokeLaterIfNeeded {
      NotificationGroup.findRegisteredGroup("Gemini")
        ?.createNotification(message, NotificationType.ERROR)
        ?.notify(null)
    }
  }
}
