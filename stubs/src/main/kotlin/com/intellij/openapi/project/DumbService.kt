// Stand-in for the core's DumbService, keeping its members, with the `Computable` form of runReadActionInSmartMode that the core copy lacks.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable
import com.intellij.util.messages.Topic

abstract class DumbService {
  abstract val isDumb: Boolean
  abstract fun waitForSmartMode()
  abstract fun completeJustSubmittedTasks()
  abstract val project: Project
  abstract var isAlternativeResolveEnabled: Boolean

  fun runReadActionInSmartMode(r: Runnable) {
    runReadActionInSmartMode(Computable { r.run() })
  }

  /** Waits for smart mode, then computes [r] in a read action that starts in smart mode; at once inside a read action. */
  fun <T> runReadActionInSmartMode(r: Computable<T>): T {
    if (ApplicationManager.getApplication().isReadAccessAllowed) return r.compute()
    while (true) {
      waitForSmartMode()
      val result = ReadAction.compute<Result<T>?, RuntimeException> {
        if (project.isDisposed) throw ProcessCanceledException()
        if (isDumb) null else Result.success(r.compute())
      }
      if (result != null) return result.getOrThrow()
    }
  }

  fun <T> filterByDumbAwareness(collection: Collection<T>): List<T> =
    if (isDumb) collection.filter { isDumbAware(it) } else collection as? List<T> ?: collection.toList()

  fun <T, E : Throwable> computeWithAlternativeResolveEnabled(runnable: ThrowableComputable<T, E>): T {
    val dumb = isDumb
    val old = isAlternativeResolveEnabled
    if (dumb) isAlternativeResolveEnabled = true
    try { return runnable.compute() } finally { if (dumb) isAlternativeResolveEnabled = old }
  }

  fun <E : Throwable> runWithAlternativeResolveEnabled(runnable: ThrowableRunnable<E>) {
    computeWithAlternativeResolveEnabled(ThrowableComputable<Unit, E> { runnable.run() })
  }

  /**
   * Has no methods in this stub. The platform's listener declares enteredDumbMode and exitDumbMode
   * callbacks, so subscribers here are never told when the mode changes.
   */
  interface DumbModeListener

  companion object {
    @JvmField val DUMB_MODE: Topic<DumbModeListener> = Topic("dumb mode", DumbModeListener::class.java, Topic.BroadcastDirection.NONE)

    @JvmStatic fun isDumb(project: Project): Boolean = getInstance(project).isDumb

    @JvmStatic fun getInstance(project: Project): DumbService =
      project.getService(DumbService::class.java) ?: error("no DumbService in $project")

    @JvmStatic fun isDumbAware(o: Any?): Boolean = if (o is PossiblyDumbAware) o.isDumbAware else o is DumbAware
  }
}
