// Stand-in for the C/C++ support's breakpoint handler of a native debug process.
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

open class CidrBreakpointHandler(val process: CidrDebugProcess, type: Class<out XBreakpointType<*, *>>) : XBreakpointHandler<Any>(type)
