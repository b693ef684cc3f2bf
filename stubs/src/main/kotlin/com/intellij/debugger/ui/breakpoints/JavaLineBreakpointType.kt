// Stand-in for the host's Java line breakpoints.
package com.intellij.debugger.ui.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class JavaLineBreakpointType : XLineBreakpointType<XBreakpointProperties>("java-line")
