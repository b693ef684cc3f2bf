// The host's errors view: each error logged (the IDE's log reports it and goes on) waits behind a status-bar marker, which opens
// it with the registered error reporter's report button.
package com.android.sml.host

import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.extensions.ExtensionPointName
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

object LoggedErrors {
  val EP_NAME = ExtensionPointName<ErrorReportSubmitter>("com.intellij.errorHandler")
  /** The logged errors not yet reported or cleared, oldest first. */
  val events = CopyOnWriteArrayList<IdeaLoggingEvent>()
  var onChange: () -> Unit = {}

  fun add(message: String?, t: Throwable?) {
    events += IdeaLoggingEvent(message, t ?: Throwable(message))
    onChange()
  }

  /** Reports [event] through the registered reporter, and drops it once sent. */
  fun report(event: IdeaLoggingEvent, parent: Component): Boolean {
    var sent = false
    EP_NAME.extensionList.firstOrNull()?.submit(arrayOf(event), null, parent) { sent = it.status == SubmittedReportInfo.SubmissionStatus.NEW_ISSUE }
    if (sent) { events -= event; onChange() }
    return sent
  }

  /** A red marker counting the errors; a click shows the oldest with Report (where a reporter is registered), Clear and Close. */
  fun marker(parent: Component) = JButton().apply {
    foreground = Color.WHITE
    background = Color(0xC0, 0x20, 0x20)
    isOpaque = true
    isVisible = false
    onChange = { SwingUtilities.invokeLater { text = "${events.size} error" + (if (events.size == 1) "" else "s"); isVisible = events.isNotEmpty() } }
    addActionListener {
      val event = events.firstOrNull() ?: return@addActionListener
      val details = JScrollPane(JTextArea("${event.message.orEmpty()}\n\n${event.throwable.stackTraceToString()}").apply { isEditable = false })
        .apply { preferredSize = Dimension(700, 400) }
      val options = listOfNotNull(EP_NAME.extensionList.firstOrNull()?.reportActionText, "Clear", "Close")
      when (options.getOrNull(JOptionPane.showOptionDialog(parent, details, "IDE Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options.toTypedArray(), options[0]))) {
        "Clear" -> { events -= event; onChange() }
        "Close", null -> {}
        else -> report(event, parent)
      }
    }
  }
}
