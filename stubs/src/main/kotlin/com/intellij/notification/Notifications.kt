// Stand-in for the IDE's notifications and their actions: a notification is published on the application's message bus, where the host shows it.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import javax.swing.Icon

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val content: String, val type: NotificationType) {
  var title = ""
  var icon: Icon? = null
  var isImportant = false
  val actions = mutableListOf<NotificationAction>()
  /** Whether the notification's balloon was hidden. */
  var isBalloonHidden = false

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)
  fun setTitle(title: String) = apply { this.title = title }
  fun setIcon(icon: Icon?) = apply { this.icon = icon }
  fun setImportant(important: Boolean) = apply { isImportant = important }
  fun addAction(action: NotificationAction) = apply { actions += action }
  /** Told when a link in the notification is clicked. */
  var listener: NotificationListener? = null
  fun setListener(listener: NotificationListener?) = apply { this.listener = listener }
  fun hideBalloon() { isBalloonHidden = true }
}

/** An action offered on a notification. */
abstract class NotificationAction(val text: String) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  companion object {
    @JvmStatic fun create(text: String, action: (AnActionEvent, Notification) -> Unit) = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) = action(e, notification)
    }
  }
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
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, content, type).setTitle(title)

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

/** Told of a click on a link in a notification. */
fun interface NotificationListener {
  fun hyperlinkUpdate(notification: Notification, event: javax.swing.event.HyperlinkEvent)

  companion object {
    /** Opens the link in the browser. */
    @JvmField val URL_OPENING_LISTENER = NotificationListener { _, e -> e.url?.let { com.intellij.ide.BrowserUtil.browse(it.toString()) } }
  }
}
