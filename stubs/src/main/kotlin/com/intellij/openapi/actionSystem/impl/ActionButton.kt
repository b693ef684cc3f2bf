// Stand-in for the host's toolbar button of an action: the action's icon, run through the action manager when clicked.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Dimension
import javax.swing.JButton

class ActionButton(action: AnAction, presentation: Presentation?, place: String, minimumSize: Dimension) : JButton() {
  init {
    val shown = presentation ?: action.templatePresentation
    icon = shown.icon
    toolTipText = shown.text
    isBorderPainted = false
    isContentAreaFilled = false
    this.minimumSize = minimumSize
    preferredSize = minimumSize
    addActionListener { ActionManager.getInstance().perform(action, place, this, null) }
  }
}
