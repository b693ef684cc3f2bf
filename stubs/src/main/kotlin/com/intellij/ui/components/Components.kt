// Stand-in for the host's Swing components: JBScrollPane, JBCheckBox, JBRadioButton, JBTextField, JBPasswordField, JBTextArea, JBTabbedPane, AnActionLink, NonOpaquePanel.
package com.intellij.ui.components

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Cursor
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JViewport
import javax.swing.Scrollable
import javax.swing.ViewportLayout
import javax.swing.ScrollPaneConstants
import javax.swing.UIManager
import javax.swing.text.JTextComponent

open class JBScrollPane : JScrollPane {
  constructor(view: Component?) : super(view)
  constructor(view: Component?, vsbPolicy: Int, hsbPolicy: Int) : super(view, vsbPolicy, hsbPolicy)
  constructor(vsbPolicy: Int, hsbPolicy: Int) : super(vsbPolicy, hsbPolicy)

  /** With no horizontal scroll bar, a view that is not Scrollable gets the viewport's width. */
  override fun createViewport(): JViewport = JViewport().apply {
    layout = object : ViewportLayout() {
      override fun layoutContainer(parent: Container) {
        val v = view
        if (v == null || v is Scrollable || horizontalScrollBarPolicy != HORIZONTAL_SCROLLBAR_NEVER) return super.layoutContainer(parent)
        v.setSize(width, v.height)
        viewSize = Dimension(width, maxOf(v.preferredSize.height, height))
      }
    }
  }

  companion object {
    const val VERTICAL_SCROLLBAR_AS_NEEDED = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
    const val HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
  }
}

open class JBCheckBox @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)

open class JBRadioButton @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JRadioButton(text, selected)

open class JBTabbedPane : JTabbedPane()

/** The text shown in grey while a text component is empty; set by UiUtils.setEmptyState. */
const val EMPTY_TEXT_KEY = "JBTextComponent.emptyText"

/**
 * Empty text comes from a client property here; the host's fields keep it in a StatusText reached
 * through getEmptyText.
 */
internal fun JTextComponent.paintEmptyText(g: Graphics) {
  val empty = getClientProperty(EMPTY_TEXT_KEY) as? String ?: return
  if (text.isNotEmpty()) return
  g.color = UIManager.getColor("Label.disabledForeground") ?: java.awt.Color.GRAY
  g.font = font
  g.drawString(empty, insets.left, insets.top + g.fontMetrics.ascent)
}

open class JBTextField @JvmOverloads constructor(text: String? = null) : JTextField(text) {
  override fun paintComponent(g: Graphics) { super.paintComponent(g); paintEmptyText(g) }
}

/**
 * Unlike the other text fields here, this one paints no empty text; the host's password field has
 * one.
 */
open class JBPasswordField : JPasswordField()

open class JBTextArea @JvmOverloads constructor(text: String? = null) : JTextArea(text) {
  override fun paintComponent(g: Graphics) { super.paintComponent(g); paintEmptyText(g) }
}

/** A link that performs [action] when clicked. */
open class AnActionLink(val action: AnAction, text: String) : JLabel("<html><a href=''>$text</a></html>") {
  init {
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) { ActionManager.getInstance().perform(action, "AnActionLink", this@AnActionLink, e) }
    })
  }
}
