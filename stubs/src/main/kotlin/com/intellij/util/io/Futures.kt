// Stand-in for the host platform's `Future.await()` suspending shortcut.
package com.intellij.util.io

import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Waits for the future off the caller's thread; cancelling the caller interrupts the wait. */
suspend fun <T> Future<T>.await(): T = runInterruptible(Dispatchers.IO) { get() }
