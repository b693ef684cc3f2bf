// Stand-in for the host's `runInEdt`: runs now on the event dispatch thread, else later on it.
package com.intellij.openapi.application

fun runInEdt(runnable: () -> Unit) =
  ApplicationManager.getApplication().let { if (it.isDispatchThread) runnable() else it.invokeLater(runnable) }
