package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A scope whose coroutines are cancelled when this is disposed; a failing one doesn't cancel the others. */
fun Disposable.createCoroutineScope(context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Default + context).also { Disposer.register(this) { it.cancel() } }

@JvmName("createCoroutineScopeOf")
fun createCoroutineScope(disposable: Disposable) = disposable.createCoroutineScope()
