// Stand-in for the host's debugger: source positions, the registered breakpoint types, the project's breakpoints, a debug session and
// the process it drives. No debugger runs here.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointType

interface XSourcePosition {
  val file: VirtualFile
  /** Zero-based. */
  val line: Int
}

class XDebuggerUtil private constructor() {
  /** The registered breakpoint type of class [type]. */
  fun <T : XBreakpointType<*, *>?> findBreakpointType(type: Class<T>): T = type.cast(XBreakpointType.EXTENSION_POINT_NAME.extensionList.first { type.isInstance(it) })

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

/** The project's debugger: its breakpoints. */
@Service(Service.Level.PROJECT)
class XDebuggerManager {
  val breakpointManager = XBreakpointManager()

  companion object {
    @JvmStatic fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}

interface XDebugSession {
  val project: Project
}

abstract class XDebugProcess(val session: XDebugSession) {
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()
}
