// Stand-in for the host's action utilities: running an action and dropping a component's action shortcuts.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JComponent

object ActionUtil {
  /** Runs [performer], the work of [action] for [event]. */
  @JvmStatic fun performDumbAwareWithCallbacks(action: AnAction, event: AnActionEvent, performer: () -> Unit) = performer()

  /** Drops the shortcuts actions registered on [component]. */
  @JvmStatic fun clearActions(component: JComponent) = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear()
}
