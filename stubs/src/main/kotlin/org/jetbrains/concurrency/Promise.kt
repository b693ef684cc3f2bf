// Stand-in for the platform's promises: a value given now or later, awaited from a coroutine.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await as awaitFuture

/** A value that is given now or later. */
open class Promise<T>(internal val future: CompletableFuture<T> = CompletableFuture()) {
  fun setResult(value: T) = future.complete(value)
}

fun <T> resolvedPromise(value: T): Promise<T> = Promise(CompletableFuture.completedFuture(value))

suspend fun <T> Promise<T>.await(): T = future.awaitFuture()
