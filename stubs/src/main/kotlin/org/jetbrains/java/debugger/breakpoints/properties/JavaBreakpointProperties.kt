// Stand-in for the host's Java breakpoint properties: of a line breakpoint (with the lambda it stops in, if any) and of a method's.
package org.jetbrains.java.debugger.breakpoints.properties

import com.intellij.xdebugger.breakpoints.XBreakpointProperties

abstract class JavaBreakpointProperties<T> : XBreakpointProperties<T>()

class JavaLineBreakpointProperties : JavaBreakpointProperties<JavaLineBreakpointProperties>() {
  /** Which lambda on the line the breakpoint stops in; null for the line itself. */
  var encodedInlinePosition: Int? = null
}

class JavaMethodBreakpointProperties : JavaBreakpointProperties<JavaMethodBreakpointProperties>()
