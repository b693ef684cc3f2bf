// Stand-in for the host's debugger: source positions, a debug session and the process it drives. No debugger runs here.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointHandler

interface XSourcePosition {
  val file: VirtualFile
  /** Zero-based. */
  val line: Int
}

class XDebuggerUtil private constructor() {
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? = file?.let { f ->
    object : XSourcePosition {
      override val file = f
      override val line = line
    }
  }

  companion object {
    private val instance = XDebuggerUtil()
    @JvmStatic fun getInstance() = instance
  }
}

interface XDebugSession {
  val project: Project
}

abstract class XDebugProcess(val session: XDebugSession) {
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()
}
