// Stand-in for the host's read action shortcuts: `runReadAction`, and `readAction` and `smartReadAction` for coroutines.
package com.intellij.openapi.application

import com.intellij.concurrency.installThreadContext
import com.intellij.openapi.util.Computable
import kotlin.coroutines.coroutineContext

inline fun <T> runReadAction(crossinline action: () -> T): T =
  ApplicationManager.getApplication().runReadAction(Computable { action() })

/** Runs [action] in a read action with the calling coroutine's context as the thread's, so its cancellation is seen inside. */
suspend fun <T> readAction(action: () -> T): T {
  val context = coroutineContext
  return installThreadContext(context, true).use { runReadAction(action) }
}

/** [readAction] for work that needs the indexes: the host's are built when read, so it never waits. */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)
