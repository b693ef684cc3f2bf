// Stand-in for the host's action location helper: the mouse event of an action, else a click at the middle of its component.
package com.android.tools.adtui.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.KeyboardFocusManager
import java.awt.event.MouseEvent
import javax.swing.JPanel

fun locationFromEvent(e: AnActionEvent): MouseEvent = e.inputEvent as? MouseEvent ?: run {
  val c = e.inputEvent?.component ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: JPanel()
  MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, c.width / 2, c.height / 2, 1, false)
}
