// Stand-in for the host's suspending `writeAction`: runs the action under the write lock.
package com.intellij.openapi.application

suspend fun <T> writeAction(action: () -> T): T = runWriteAction(action)
