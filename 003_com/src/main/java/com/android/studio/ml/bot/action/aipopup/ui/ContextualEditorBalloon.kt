/*
 * Builds a popup of prompts. contextualEditorBalloon makes the instance and runs the build block,
 * which calls register once per prompt. show then lays out one row per registered request in a
 * balloon, anchors it, and focuses the first text box. The balloon and that box are kept in fields
 * so a row's send can hide the balloon. Only requests registered before show get a row.
 */
package com.android.studio.ml.bot.action.aipopup.ui

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.EMPTY_TEXT_KEY
import com.intellij.ui.components.JBTextArea
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * A balloon with a prompt for each registered request: its title, and a text box where Enter sends the typed query to the
 * request's handler and closes the balloon (Shift+Enter starts a new line when the box is not [isSingleLine]).
 */
class ContextualEditorBalloon private constructor(private val isSingleLine: Boolean) {
  private class Request(val title: String, val icon: Icon?, val placeholder: String, val supportsImages: Boolean, val onSend: (String) -> Unit)

  private val requests = mutableListOf<Request>()
  private var balloon: Balloon? = null
  /**
   * The first row's text box, which show focuses after the balloon appears.
   */
  private var firstBox: JBTextArea? = null

  fun register(title: String, icon: Icon?, placeholder: String, supportsImages: Boolean = false, onSend: (userQuery: String) -> Unit) {
    requests += Request(title, icon, placeholder, supportsImages, onSend)
  }

  /** Shows the balloon over the top of the context's editor, else in the focused window. */
  fun show(dataContext: DataContext) {
    val content = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    for (request in requests) content.add(prompt(request))
    // Clicking outside hides the balloon, and the balloon asks for focus when shown.
    val shown = JBPopupFactory.getInstance().createBalloonBuilder(content).setHideOnClickOutside(true).setRequestFocus(true).createBalloon()
    // Stored before showing, so every row's send can hide it.
    balloon = shown
    // Prefers the editor's content component while it is showing, else the active window. With
    // neither, the balloon is built but never shown.
    val target = dataContext.getData(CommonDataKeys.EDITOR)?.contentComponent?.takeIf { it.isShowing }
      ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: return
    // The balloon is anchored at the horizontal centre, a quarter of the way down; an 800×600
    // editor, for example, gives the point (400, 150).
    shown.show(RelativePoint(target, Point(target.width / 2, target.height / 4)), Balloon.Position.below)
    // Focus is requested after show, once the box is in a displayed window.
    firstBox?.requestFocusInWindow()
  }

  private fun prompt(request: Request) = JPanel(BorderLayout(4, 4)).apply {
    val box = JBTextArea().apply {
      // Three rows unless single-line; lineWrap keeps long queries within the 40 columns.
      rows = if (isSingleLine) 1 else 3
      columns = 40
      lineWrap = true
      putClientProperty(EMPTY_TEXT_KEY, request.placeholder)
    }
    // Only the first row built sets it, so focus goes to the top prompt.
    if (firstBox == null) firstBox = box
    fun send() {
      val query = box.text.trim()
      // An empty or whitespace-only query is ignored: nothing is sent and the balloon stays open.
      if (query.isEmpty()) return
      // The balloon is hidden before the handler runs.
      balloon?.hide()
      request.onSend(query)
    }
    box.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode != KeyEvent.VK_ENTER) return
        // The event is consumed, so the text area does not also insert its own newline for Enter.
        e.consume()
        // In single-line mode, Shift+Enter sends as well.
        if (e.isShiftDown && !isSingleLine) box.insert("\n", box.caretPosition) else send()
      }
    })
    add(JLabel(request.title, request.icon, JLabel.LEFT), BorderLayout.NORTH)
    add(JScrollPane(box).apply { minimumSize = Dimension(200, 24) }, BorderLayout.CENTER)
    // The button calls the same send, so the same empty-query check applies.
    add(JButton("Send").apply { addActionListener { send() } }, BorderLayout.EAST)
  }

  companion object {
    fun contextualEditorBalloon(isSingleLine: Boolean, build: ContextualEditorBalloon.() -> Unit) = ContextualEditorBalloon(isSingleLine).apply(build)
  }
}
