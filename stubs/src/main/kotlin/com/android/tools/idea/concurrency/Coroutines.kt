// Stand-in for the host's coroutine helpers: the worker threads' dispatcher, and work done under a progress indicator.
package com.android.tools.idea.concurrency

import com.intellij.openapi.progress.ProgressIndicator
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AndroidDispatchers {
  val workerThread = Dispatchers.Default
}

/** Runs [block] in [scope] while [indicator] runs; cancelling the indicator cancels [block]. */
fun launchWithProgress(scope: CoroutineScope, indicator: ProgressIndicator, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
  scope.launch(context) {
    indicator.start()
    try {
      val work = launch(block = block)
      val watch = launch { while (!indicator.isCanceled) delay(100); work.cancel() }
      work.join()
      watch.cancel()
    } finally {
      indicator.stop()
    }
  }
