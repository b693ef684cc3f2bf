// Stand-in for the host's execution environment: the run configuration settings a run was started with.
package com.intellij.execution.runners

import com.intellij.execution.RunnerAndConfigurationSettings

class ExecutionEnvironment(val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?)
