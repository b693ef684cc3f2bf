// Stand-in for the host's drop-down action: a toolbar button that opens a menu of its children, run in the data context of the button.
package com.android.tools.adtui.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent

/**
 * A click pops this group's children up as a menu under the button; update is empty, leaving the
 * template's presentation.
 */
open class DropDownAction(text: String?, description: String?, icon: Icon?) : DefaultActionGroup(text, true), CustomComponentAction {
  init {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent = JButton(presentation.text, presentation.icon).apply {
    addActionListener { ActionManager.getInstance().createActionPopupMenu(place, this@DropDownAction).component.show(this, 0, height) }
  }

  override fun updateCustomComponent(component: JComponent, presentation: Presentation) {
    component.isVisible = presentation.isVisible
    component.isEnabled = presentation.isEnabled
    (component as JButton).text = presentation.text
  }

  override fun update(e: AnActionEvent) {}
}
