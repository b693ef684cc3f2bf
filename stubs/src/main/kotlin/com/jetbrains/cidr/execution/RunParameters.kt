// Stand-in for the C/C++ support's native debugging: what starts the native debugger.
package com.jetbrains.cidr.execution

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver

abstract class RunParameters {
  abstract fun createDebuggerDriver(): DebuggerDriver
}
