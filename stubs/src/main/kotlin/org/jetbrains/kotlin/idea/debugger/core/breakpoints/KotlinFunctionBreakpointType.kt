// Stand-in for the host's Kotlin function breakpoint type: a method breakpoint on the line where a function's body starts.
package org.jetbrains.kotlin.idea.debugger.core.breakpoints

import com.intellij.debugger.ui.breakpoints.JavaMethodBreakpointType

class KotlinFunctionBreakpointType : JavaMethodBreakpointType("kotlin-function")
