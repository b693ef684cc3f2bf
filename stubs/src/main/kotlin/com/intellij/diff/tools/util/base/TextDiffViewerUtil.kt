// Stand-in for the host's text diff viewer helpers: the toggle that folds the lines a diff leaves unchanged.
package com.intellij.diff.tools.util.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction

object TextDiffViewerUtil {
  /** On, a viewer shows only the changed lines and a line around each; off, the whole texts. */
  abstract class ToggleExpandByDefaultAction : ToggleAction("Collapse Unchanged Fragments") {
    private var expandByDefault = true

    override fun isSelected(e: AnActionEvent) = !expandByDefault

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      expandByDefault = !state
      expandAll(expandByDefault)
    }

    protected abstract fun expandAll(expand: Boolean)
  }
}
