// Stand-in for the host's breakpoint types and handlers.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.extensions.ExtensionPointName

abstract class XBreakpointProperties

abstract class XBreakpointType<B, P>(val id: String) {
  companion object {
    @JvmField val EXTENSION_POINT_NAME = ExtensionPointName<XBreakpointType<*, *>>("com.intellij.xdebugger.breakpointType")
  }
}

abstract class XLineBreakpointType<P : XBreakpointProperties>(id: String) : XBreakpointType<Any, P>(id)

/** Registers a type's breakpoints with a running debugger. */
abstract class XBreakpointHandler<B>(val breakpointTypeClass: Class<out XBreakpointType<*, *>>)
