/*
 * Holds one coroutine scope per project for the commit message suggestion work, and cancels it
 * when the project service is disposed.
 */
package com.android.studio.ml.vcs

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

/** Service that holds coroutine scope for the current IntelliJ project. */
@Service(Service.Level.PROJECT)
internal class ProjectCoroutineScope : Disposable {
  /**
   * SupervisorJob keeps one failed child from cancelling its siblings, and coroutines run on the
   * application executor pool.
   */
  val scope = CoroutineScope(
    SupervisorJob() + CoroutineName("AISuggestCommitMessage") +
      AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()
  )
  override fun dispose() {
    scope.cancel("Disposing ${this::class.simpleName}...")
  }
}
