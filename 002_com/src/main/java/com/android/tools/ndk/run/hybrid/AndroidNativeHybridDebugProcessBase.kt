package com.android.tools.ndk.run.hybrid

import com.android.ddmlib.Client
import com.android.tools.idea.run.ConsolePrinter
import com.android.tools.ndk.run.ProgressReporter
import com.android.tools.ndk.run.jdwp.JdwpConnector
import com.android.tools.ndk.run.lldb.SessionStarter
import com.intellij.execution.ExecutionException
import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

/**
 * A native debug process beside the app's Java debugger: the native session is started when the process is made, the
 * Java debugger attached where a connector is given, and stepping into native code sets temporary breakpoints on the
 * native functions a step may reach.
 */
abstract class AndroidNativeHybridDebugProcessBase @Throws(ExecutionException::class) constructor(
  val sessionId: String,
  parameters: RunParameters,
  session: XDebugSession,
  consoleBuilder: TextConsoleBuilder,
  protected val printer: ConsolePrinter,
  sessionStarter: SessionStarter,
  jdwpConnector: JdwpConnector?,
  val client: Client,
  progressReporter: ProgressReporter,
  val detachOnStop: Boolean,
) : CidrDebugProcess(parameters, session, consoleBuilder) {
  private val stepIntoBreakpoints = mutableListOf<Int>()

  init {
    progressReporter.step("Starting the native debugger")
    try {
      sessionStarter.start()
      jdwpConnector?.connect()
    } catch (e: Exception) {
      throw ExecutionException("The native debugger could not start: ${e.message}", e)
    }
  }

  /** Stops thread [tid] when it enters the native function [method]. */
  protected fun registerStepIntoNativeBreakpoint(method: String, tid: Long) =
    postCommand { driver -> synchronized(stepIntoBreakpoints) { stepIntoBreakpoints += driver.addSymbolicBreakpoint(method, tid) } }

  protected fun removeAllStepIntoNativeBreakpoints() = postCommand { driver ->
    val ids = synchronized(stepIntoBreakpoints) { stepIntoBreakpoints.toList().also { stepIntoBreakpoints.clear() } }
    ids.forEach(driver::removeBreakpoint)
  }
}
