// Stand-in for the host's disposable coroutine scopes: cancelled when the disposable is disposed.
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun Disposable.createCoroutineScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { Disposer.register(this) { it.cancel() } }
