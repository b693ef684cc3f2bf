// Stand-in for the host's process handler: a running process whose listeners hear its start, its output and its end.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  @Volatile var isStartNotified = false
    private set
  @Volatile var isProcessTerminated = false
    private set
  @Volatile var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) { listeners += listener }
  fun removeProcessListener(listener: ProcessListener) { listeners -= listener }

  /** Tells the listeners that the process runs; the runner calls it once the console listens. */
  open fun startNotify() {
    isStartNotified = true
    listeners.forEach { it.startNotified(ProcessEvent(this)) }
  }

  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }

  protected fun notifyProcessTerminated(exitCode: Int) {
    if (isProcessTerminated) return
    this.exitCode = exitCode
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = exitCode)) }
  }

  fun destroyProcess() = destroyProcessImpl()
  protected abstract fun destroyProcessImpl()
}

interface ProcessListener {
  fun startNotified(event: ProcessEvent) {}
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processTerminated(event: ProcessEvent) {}
}

class ProcessEvent(val processHandler: ProcessHandler, val text: String = "", val exitCode: Int = 0)

object ProcessOutputTypes {
  @JvmField val STDOUT = Key<Any>("stdout")
  @JvmField val STDERR = Key<Any>("stderr")
  @JvmField val SYSTEM = Key<Any>("system")
}
