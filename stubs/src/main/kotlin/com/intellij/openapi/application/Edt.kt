// Stand-in for the host's `runInEdt`: runs now on the event dispatch thread, else later on it; `Dispatchers.EDT`, the thread's dispatcher.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

fun runInEdt(runnable: () -> Unit) =
  ApplicationManager.getApplication().let { if (it.isDispatchThread) runnable() else it.invokeLater(runnable) }

val Dispatchers.EDT: kotlin.coroutines.CoroutineContext get() = Dispatchers.Swing
