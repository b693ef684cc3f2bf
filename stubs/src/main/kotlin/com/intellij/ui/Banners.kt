// Stand-in for the host's notification banners: EditorNotificationPanel's statuses and InlineBanner, a message with actions on a status-coloured panel.
package com.intellij.ui

import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel {
  /**
   * Each status has fixed light and dark backgrounds here; the host reads its banner colours from
   * the theme.
   */
  enum class Status(val background: JBColor) {
    Info(JBColor(Color(0xF5F8FE), Color(0x25324D))),
    Warning(JBColor(Color(0xFFF6DE), Color(0x3D3223))),
    Error(JBColor(Color(0xFFF7F7), Color(0x402929))),
  }
}

open class InlineBanner(message: String, val status: EditorNotificationPanel.Status) : JPanel() {
  private val actions = JPanel(FlowLayout(FlowLayout.LEADING, 8, 0)).apply { isOpaque = false }
  private val close = JLabel("\u00D7").apply {
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { this@InlineBanner.isVisible = false } })
  }

  init {
    layout = BoxLayout(this, BoxLayout.X_AXIS)
    background = status.background
    border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(JBColor.border()), BorderFactory.createEmptyBorder(8, 12, 8, 12))
    add(JPanel().apply {
      isOpaque = false
      layout = BoxLayout(this, BoxLayout.Y_AXIS)
      add(JLabel("<html>$message</html>").apply { alignmentX = LEFT_ALIGNMENT })
      add(actions.apply { alignmentX = LEFT_ALIGNMENT })
    })
    add(Box.createHorizontalGlue())
    add(close)
  }

  fun showCloseButton(show: Boolean) = apply { close.isVisible = show }

  fun addAction(name: String, action: Runnable) = apply {
    actions.add(JLabel("<html><a href=''>$name</a></html>").apply {
      cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) = action.run() })
    })
  }
}
