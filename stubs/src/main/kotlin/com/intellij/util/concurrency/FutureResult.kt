// Stand-in for the host's settable future.
package com.intellij.util.concurrency

import java.util.concurrent.CompletableFuture

class FutureResult<T> : CompletableFuture<T>() {
  fun set(value: T) { complete(value) }
  fun setException(t: Throwable) { completeExceptionally(t) }
}
