// Stand-in for the host's execution environment: the run configuration settings a run was started with, and its executor.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultRunExecutor

class ExecutionEnvironment(
  val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?,
  val executor: Executor = DefaultRunExecutor.getRunExecutorInstance(),
) {
  /**
   * Null settings make this stub throw; IntelliJ's environment keeps its run profile apart from
   * the settings, which may be null.
   */
  val runProfile: RunConfiguration get() = runnerAndConfigurationSettings!!.configuration
  val project get() = runProfile.project
}

class ExecutionEnvironmentBuilder private constructor(private val executor: Executor, private val settings: RunnerAndConfigurationSettings) {
  fun build() = ExecutionEnvironment(settings, executor)

  companion object {
    @JvmStatic fun create(executor: Executor, settings: RunnerAndConfigurationSettings) = ExecutionEnvironmentBuilder(executor, settings)
  }
}
