// Stand-in for the host's execution events: a listener of run starts and ends, and a run configuration's settings.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

interface ExecutionListener {
  fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {}
  fun processNotStarted(executorId: String, env: ExecutionEnvironment) {}
  fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {}
}

interface RunnerAndConfigurationSettings {
  val configuration: RunConfiguration
}
