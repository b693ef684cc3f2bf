// Stand-in for the host's execution: the listener of run starts and ends and its topic, a run configuration's settings, the executors, running a
// configuration, and the location that a run is asked for.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.messages.Topic

interface ExecutionListener {
  fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {}
  fun processNotStarted(executorId: String, env: ExecutionEnvironment) {}
  fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {}
}

object ExecutionManager {
  /** A project's runs, told as they are scheduled, fail to start or end. */
  @JvmField val EXECUTION_TOPIC = Topic.create("execution", ExecutionListener::class.java)
}

interface RunnerAndConfigurationSettings {
  val configuration: RunConfiguration
  val name: String get() = configuration.name
  /** The host keeps run configurations for the session only, so where they would be stored makes no difference here. */
  fun storeInLocalWorkspace() {}
}

/** How a configuration runs: plainly (Run) or under the debugger (Debug). */
abstract class Executor(val id: String, val actionName: String)

object ProgramRunnerUtil {
  /** Runs [settings] with [executor] through its runner, as the Run and Debug buttons do. */
  @JvmStatic fun executeConfiguration(settings: RunnerAndConfigurationSettings, executor: Executor) {
    val runner = ProgramRunner.getRunner(executor.id, settings.configuration) ?: return
    runner.execute(ExecutionEnvironmentBuilder.create(executor, settings).build(), null)
  }
}

class RunnerAndConfigurationSettingsImpl(override val configuration: RunConfiguration) : RunnerAndConfigurationSettings

/** A PSI element that a run is asked for, with its file or folder. */
class Location<E : PsiElement>(val psiElement: E) {
  val virtualFile get() = PsiUtilCore.getVirtualFile(psiElement)
}
