// Stand-in for the host's notifications: a group for every id, and a notification shown as a line of the host's log.
package com.intellij.notification

import com.android.sml.host.log
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(private val groupId: String, private val content: String, private val type: NotificationType) {
  fun notify(project: Project?) = log("$type [$groupId] $content")
}

class NotificationGroup(private val id: String) {
  fun createNotification(content: String, type: NotificationType) = Notification(id, content, type)

  companion object {
    @JvmStatic fun findRegisteredGroup(id: String): NotificationGroup? = NotificationGroup(id)
  }
}

class NotificationGroupManager {
  fun getNotificationGroup(id: String) = NotificationGroup(id)
}
