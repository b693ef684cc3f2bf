// The host window's notifications, as the IDE's balloons show them: each notification of the application or the project with
// its title, content and actions, above the status bar until closed.
package com.android.sml.host

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.util.messages.MessageBus
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.event.HyperlinkEvent

/** The notifications shown, newest last; an action runs in [context] on a click, and a link of the content goes to the notification's listener. */
class NotificationPanel(private val context: DataContext) : JPanel() {
  private val heard = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Notification, Boolean>()))

  init { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  /** Shows each notification published on the [buses] once (one of the application's also reaches a project's subscribers) and logs it. */
  fun listen(disposable: Disposable, vararg buses: MessageBus) = buses.forEach { bus ->
    bus.connect(disposable).subscribe(Notifications.TOPIC, Notifications { n ->
      if (heard.add(n)) { log("notification ${n.type}: ${n.title} ${n.content}"); SwingUtilities.invokeLater { show(n) } }
    })
  }

  private fun show(n: Notification) {
    val balloon = JPanel(BorderLayout(8, 4))
    val colour = when (n.type) { NotificationType.ERROR -> Color(0xD0, 0x30, 0x30); NotificationType.WARNING -> Color(0xE0, 0x90, 0x20); else -> Color(0x35, 0x74, 0xF0) }
    balloon.border = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 6, 1, 1, colour), BorderFactory.createEmptyBorder(4, 8, 4, 4))
    val close = { remove(balloon); revalidate(); repaint() }
    val title = n.title.takeIf { it.isNotEmpty() }?.let { "<b>$it</b><br>" }.orEmpty()
    balloon.add(JEditorPane("text/html", "<html>$title${n.content}</html>").apply {
      isEditable = false
      isOpaque = false
      putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
      font = UIManager.getFont("Label.font")
      addHyperlinkListener { e -> if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) safe("notification link") { n.listener?.hyperlinkUpdate(n, e) } }
    })
    val closing = JButton("×").apply { toolTipText = "Close"; addActionListener { close() } }
    balloon.add(JPanel(BorderLayout()).apply { isOpaque = false; add(closing, BorderLayout.NORTH) }, BorderLayout.EAST)
    balloon.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
      for (a in n.actions) add(JButton(a.text).apply { addActionListener {
        safe("notification action ${a.text}") { a.actionPerformed(AnActionEvent.createEvent(context, null, "Notification", ActionUiKind.NONE, null), n) }
        if (n.isBalloonHidden) close()
      } })
    }, BorderLayout.SOUTH)
    add(balloon)
    revalidate()
    repaint()
  }
}
