// Stand-in for the host's `runReadAction` and `readAction` shortcuts.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

inline fun <T> runReadAction(crossinline action: () -> T): T =
  ApplicationManager.getApplication().runReadAction(Computable { action() })

suspend fun <T> readAction(action: () -> T): T = runReadAction(action)
