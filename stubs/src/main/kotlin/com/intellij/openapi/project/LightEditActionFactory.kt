// Stand-in for the host's factory of actions made of a function.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object LightEditActionFactory {
  @JvmStatic fun create(perform: (AnActionEvent) -> Unit): AnAction = object : AnAction() {
    override fun actionPerformed(e: AnActionEvent) = perform(e)
  }
}
