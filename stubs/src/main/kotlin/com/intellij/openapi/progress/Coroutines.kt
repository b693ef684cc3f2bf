// Stand-in for the host's `runBlockingCancellable`: a blocking coroutine under the current job, so that job's cancellation ends it.
package com.intellij.openapi.progress

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(Cancellation.currentJob() ?: EmptyCoroutineContext, action)
