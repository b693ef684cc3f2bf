// Stand-in for the host's Java debugger manager: the project's Java breakpoints, kept by its breakpoint manager.
package com.intellij.debugger

import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager

class DebuggerManagerEx private constructor(project: Project) {
  val breakpointManager = BreakpointManager(project, XDebuggerManager.getInstance(project).breakpointManager)

  companion object {
    @JvmStatic fun getInstanceEx(project: Project): DebuggerManagerEx = DebuggerManagerEx(project)
  }
}
