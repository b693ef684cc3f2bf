// Stand-in for the host's `runReadAction` shortcut.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

inline fun <T> runReadAction(crossinline action: () -> T): T =
  ApplicationManager.getApplication().runReadAction(Computable { action() })

/** Runs [action] in a read action, suspending the caller until it is done. */
suspend fun <T> readAction(action: () -> T): T = runReadAction(action)
