// Stand-in for the host's two executors: Run and Debug.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor private constructor() : Executor(EXECUTOR_ID, "Run") {
  companion object {
    const val EXECUTOR_ID = "Run"
    private val instance = DefaultRunExecutor()
    /**
     * Here this is one fixed object, unlike the host, which takes it from its registered
     * executors.
     */
    @JvmStatic fun getRunExecutorInstance(): Executor = instance
  }
}

class DefaultDebugExecutor private constructor() : Executor(EXECUTOR_ID, "Debug") {
  companion object {
    const val EXECUTOR_ID = "Debug"
    private val instance = DefaultDebugExecutor()
    @JvmStatic fun getDebugExecutorInstance(): Executor = instance
  }
}
