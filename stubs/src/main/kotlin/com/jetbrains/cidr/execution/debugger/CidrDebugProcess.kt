// Stand-in for the C/C++ support's native debug process: commands to the native debugger's driver run one at a time
// on a thread of their own; stepping, pausing and resuming are driver commands. No native debugger runs here.
package com.jetbrains.cidr.execution.debugger

import com.intellij.execution.filters.TextConsoleBuilder
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XSuspendContext
import com.jetbrains.cidr.execution.RunParameters
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import java.util.concurrent.Executors

abstract class CidrDebugProcess(parameters: RunParameters, session: XDebugSession, val consoleBuilder: TextConsoleBuilder) : XDebugProcess(session) {
  fun interface VoidDebuggerCommand {
    fun run(driver: DebuggerDriver)
  }

  protected val driver: DebuggerDriver = parameters.createDebuggerDriver()
  private val commands = Executors.newSingleThreadExecutor()

  fun postCommand(command: VoidDebuggerCommand) { commands.execute { command.run(driver) } }
  fun getProject(): Project = session.project
  protected fun getApp(): Application = ApplicationManager.getApplication()

  fun executeConsoleCommand(command: String) = postCommand { it.executeConsoleCommand(command) }
  open fun startPausing() = postCommand { it.interrupt() }
  open fun startStepOver(context: XSuspendContext?) = postCommand { it.stepOver() }
  open fun startStepOut(context: XSuspendContext?) = postCommand { it.stepOut() }
  open fun runToPosition(position: XSourcePosition, context: XSuspendContext?) = postCommand { it.runTo(position.file.path, position.line + 1) }
  open fun resume(context: XSuspendContext?) = postCommand { it.resume() }
  /** The process stopped at [stopPlace]. */
  open fun handleInterrupted(stopPlace: DebuggerDriver.StopPlace) {}
}
