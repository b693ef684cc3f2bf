// Stand-in for the host's ComboBoxAction: a button whose menu lists the actions of its popup group.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.util.Condition
import java.awt.Font
import java.awt.KeyboardFocusManager
import java.awt.MouseInfo
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities

abstract class ComboBoxAction : AnAction() {
  protected var popupTitle: String? = null

  protected abstract fun createPopupActionGroup(button: JComponent, dataContext: DataContext): DefaultActionGroup

  protected open fun getPreselectCondition(): Condition<AnAction>? = null

  /** Shows the menu at the pointer, the preselected action in bold. */
  override fun actionPerformed(e: AnActionEvent) {
    val window = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: return
    val menu = JPopupMenu(popupTitle)
    // Each child shows its template text without being updated, so none is hidden or disabled
    // here, while the host's combo-box popup updates each action first.
    for (a in createPopupActionGroup(menu, e.dataContext).getChildren(e)) menu.add(JMenuItem(a.templateText).apply {
      if (getPreselectCondition()?.value(a) == true) font = font.deriveFont(Font.BOLD)
      addActionListener { ActionManager.getInstance().perform(a, e.place, window, null) }
    })
    val p = MouseInfo.getPointerInfo().location.also { SwingUtilities.convertPointFromScreen(it, window) }
    menu.show(window, p.x, p.y)
  }
}
