// Stand-in for the host's write command: runs an action under the write lock as one command of the project.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic fun runWriteCommandAction(project: Project?, runnable: Runnable) =
    CommandProcessor.getInstance().executeCommand(project, { ApplicationManager.getApplication().runWriteAction(runnable) }, null, null)
}
