// Stand-in for the host's read-action shortcuts: `runReadAction`, the suspending `readAction`, `smartReadAction` and `readAndWriteAction`.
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

/** What the read part of [readAndWriteAction] gives: a value, or an action to run under the write lock. */
sealed class ReadResult<out T> {
  class Value<T>(val value: T) : ReadResult<T>()
  class WriteAction<T>(val action: () -> T) : ReadResult<T>()
}

interface ReadAndWriteScope {
  fun <T> value(value: T): ReadResult<T> = ReadResult.Value(value)
  fun <T> writeAction(action: () -> T): ReadResult<T> = ReadResult.WriteAction(action)
}

/** Runs [action] under the read lock, then the write action it may return under the write lock. */
suspend fun <T> readAndWriteAction(action: ReadAndWriteScope.() -> ReadResult<T>): T =
  when (val r = runReadAction { object : ReadAndWriteScope {}.action() }) {
    is ReadResult.Value -> r.value
    is ReadResult.WriteAction -> ApplicationManager.getApplication().runWriteAction(Computable { r.action() })
  }

/** [readAction] for work that needs the indexes: the host's are built when read, so it never waits. */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = readAction(action)
