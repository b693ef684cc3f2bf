// Stand-in for the host's Start New Line in an editor, which the host's editor does not offer.
package com.intellij.openapi.editor.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class StartNewLineAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}
