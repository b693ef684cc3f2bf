// Stand-in for the host's write command: runs an action under the write lock as one command of the project; its failure is thrown.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.project.Project

object WriteCommandAction {
  @JvmStatic fun runWriteCommandAction(project: Project?, runnable: Runnable) {
    var failure: Throwable? = null
    CommandProcessor.getInstance().executeCommand(project, {
      try { ApplicationManager.getApplication().runWriteAction(runnable) } catch (e: Throwable) { failure = e }
    }, null, null)
    failure?.let { throw it }
  }
}

/** The write part of a read-and-write action: [action] as the command [commandName]; its failure is thrown. */
fun <T> ReadAndWriteScope.writeCommandAction(project: Project, commandName: String, action: () -> T): ReadResult<T> = writeAction {
  var result: Result<T>? = null
  CommandProcessor.getInstance().executeCommand(project, { result = runCatching(action) }, commandName, null)
  result!!.getOrThrow()
}

