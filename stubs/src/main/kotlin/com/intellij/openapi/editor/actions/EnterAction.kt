// Stand-in for the host's Enter in an editor: the host's editor runs it around its own line break, so listeners can
// tell a new line from typing.
package com.intellij.openapi.editor.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class EnterAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}
