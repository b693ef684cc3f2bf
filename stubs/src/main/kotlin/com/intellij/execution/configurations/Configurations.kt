// Stand-in for the host's run configuration base, the registered types' look-up and the state a run starts from.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

abstract class RunConfigurationBase<T>(private val project: Project, private val factory: ConfigurationFactory?, private var name: String) :
  UserDataHolderBase(), RunConfiguration {
  override fun getProject() = project
  override fun getFactory() = factory
  override fun getName() = name
  override fun setName(name: String) { this.name = name }
}

object ConfigurationTypeUtil {
  @JvmStatic fun <T : ConfigurationType> findConfigurationType(type: Class<T>): T =
    type.cast(ConfigurationType.CONFIGURATION_TYPE_EP.extensionList.first { type.isInstance(it) })
}

/** A run ready to start: [execute] starts its process. */
fun interface RunProfileState {
  @Throws(ExecutionException::class)
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}

/** A started run's process and the console that shows it. */
class ExecutionResult(val processHandler: ProcessHandler, val executionConsole: ConsoleView)
