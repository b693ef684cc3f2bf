// Stand-in for the host's editor settings of a diff viewer: here the one setting, soft wraps of its text panes.
package com.intellij.diff.actions.impl

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.JTextArea

class SetEditorSettingsAction(private val editors: List<JTextArea>) : ToggleAction("Soft-Wrap") {
  override fun isSelected(e: AnActionEvent) = editors.all { it.lineWrap }

  override fun setSelected(e: AnActionEvent, state: Boolean) = editors.forEach { it.lineWrap = state; it.wrapStyleWord = state }
}
