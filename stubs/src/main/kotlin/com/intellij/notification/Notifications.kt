// Stand-in for the IDE's notifications: a notification is published on the application's message bus, where the host shows it.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) = Notifications.Bus.notify(this, project)
}

fun interface Notifications {
  fun notify(notification: Notification)

  object Bus {
    @JvmStatic @JvmOverloads fun notify(notification: Notification, project: Project? = null) =
      (project ?: ApplicationManager.getApplication()).messageBus.syncPublisher(TOPIC).notify(notification)
  }

  companion object {
    @JvmField val TOPIC = Topic.create("Notifications", Notifications::class.java)
  }
}

/** A group a descriptor declares under `com.intellij.notificationGroup`. */
class NotificationGroupEP {
  @JvmField var id: String = ""
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType) = Notification(displayId, content, type)

  companion object {
    val EP_NAME = ExtensionPointName.create<NotificationGroupEP>("com.intellij.notificationGroup")

    /** The group, if a descriptor declares it. */
    @JvmStatic fun findRegisteredGroup(id: String): NotificationGroup? = EP_NAME.extensionList.firstOrNull { it.id == id }?.let { NotificationGroup(it.id) }
  }
}

class NotificationGroupManager {
  fun getNotificationGroup(id: String) = NotificationGroup(id)

  companion object {
    @JvmStatic fun getInstance() = NotificationGroupManager()
  }
}
