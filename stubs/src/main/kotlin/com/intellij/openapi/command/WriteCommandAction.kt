// Stand-in for the host's write command: runs an action, directly or through its builder, under the write lock as one command of the project; its failure is thrown.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

object WriteCommandAction {
  @JvmStatic fun runWriteCommandAction(project: Project?, runnable: Runnable) {
    var failure: Throwable? = null
    CommandProcessor.getInstance().executeCommand(project, {
      try { ApplicationManager.getApplication().runWriteAction(runnable) } catch (e: Throwable) { failure = e }
    }, null, null)
    failure?.let { throw it }
  }

  @JvmStatic fun writeCommandAction(project: Project?) = Builder(project)

  class Builder(private val project: Project?) {
    fun <E : Throwable> run(action: ThrowableRunnable<E>) = runWriteCommandAction(project) { action.run() }
  }
}

/** The write part of a read-and-write action: [action] as the command [commandName]; its failure is thrown. */
fun <T> ReadAndWriteScope.writeCommandAction(project: Project, commandName: String, action: () -> T): ReadResult<T> = writeAction {
  var result: Result<T>? = null
  CommandProcessor.getInstance().executeCommand(project, { result = runCatching(action) }, commandName, null)
  result!!.getOrThrow()
}

