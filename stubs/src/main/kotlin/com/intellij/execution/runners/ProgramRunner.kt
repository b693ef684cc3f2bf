// Stand-in for the host's program runner: one runner for every configuration and executor. It starts the configuration's state off the
// event thread, shows its console in a run window and tells the project's execution listeners and the caller's callback.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunContentManager
import com.intellij.openapi.application.ApplicationManager

interface ProgramRunner<Settings> {
  fun execute(environment: ExecutionEnvironment, callback: Callback?)

  interface Callback {
    fun processStarted(descriptor: RunContentDescriptor?)
    /** The run did not start: its build failed or it could not be started. */
    fun processNotStarted() {}
  }

  companion object {
    /** The runner of [profile] with the executor [executorId]: the host's, once the configuration has anything to run. */
    @JvmStatic fun getRunner(executorId: String, profile: RunConfiguration): ProgramRunner<*>? = if (profile.factory != null) HostRunner else null
  }
}

private object HostRunner : ProgramRunner<Any> {
  override fun execute(environment: ExecutionEnvironment, callback: ProgramRunner.Callback?) {
    val executorId = environment.executor.id
    val listeners = environment.project.messageBus.syncPublisher(ExecutionManager.EXECUTION_TOPIC)
    val name = environment.runnerAndConfigurationSettings!!.name
    listeners.processStartScheduled(executorId, environment)
    ApplicationManager.getApplication().executeOnPooledThread {
      val result = try {
        environment.runProfile.getState(environment.executor, environment)?.execute(environment.executor, this)
      } catch (e: ExecutionException) {
        val console = ConsoleViewImpl(environment.project, true)
        console.print("Error running '$name': ${e.message}\n", ConsoleViewContentType.ERROR_OUTPUT)
        RunContentManager.show(RunContentDescriptor(console, null, name))
        null
      }
      if (result == null) {
        listeners.processNotStarted(executorId, environment)
        callback?.processNotStarted()
        return@executeOnPooledThread
      }
      val handler = result.processHandler
      handler.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) = listeners.processTerminated(executorId, environment, handler, event.exitCode)
      })
      result.executionConsole.attachToProcess(handler)
      val descriptor = RunContentDescriptor(result.executionConsole, handler, name)
      RunContentManager.show(descriptor)
      callback?.processStarted(descriptor)
      handler.startNotify()
    }
  }
}
