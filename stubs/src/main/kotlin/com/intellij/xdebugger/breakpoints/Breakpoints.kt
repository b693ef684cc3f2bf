// Stand-in for the host's breakpoints: their types (registered on the breakpointType point) with their properties, the project's
// breakpoint manager that keeps the breakpoints set, and the handlers that give them to a running debugger.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

abstract class XBreakpointProperties<T>

abstract class XBreakpointType<B, P>(val id: String) {
  companion object {
    @JvmField val EXTENSION_POINT_NAME = ExtensionPointName<XBreakpointType<*, *>>("com.intellij.xdebugger.breakpointType")
  }
}

abstract class XLineBreakpointType<P>(id: String) : XBreakpointType<Any, P>(id) {
  /** Whether a breakpoint may stand on [line] (0-based) of [file]: a line of its text that holds code. */
  open fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
    return line in 0 until document.lineCount && document.charsSequence.subSequence(document.getLineStartOffset(line), document.getLineEndOffset(line)).isNotBlank()
  }

  open fun createBreakpointProperties(file: VirtualFile, line: Int): P? = null
}

interface XBreakpoint<P> {
  val type: XBreakpointType<*, P>
  val properties: P?
}

class XLineBreakpoint<P>(override val type: XLineBreakpointType<P>, val fileUrl: String, val line: Int, override val properties: P?) : XBreakpoint<P>

/** The project's breakpoints, in the order they were set. */
class XBreakpointManager {
  private val breakpoints = CopyOnWriteArrayList<XBreakpoint<*>>()

  val allBreakpoints: Array<XBreakpoint<*>> get() = breakpoints.toTypedArray()

  fun <P> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P?): XLineBreakpoint<P> =
    XLineBreakpoint(type, fileUrl, line, properties).also { breakpoints += it }

  fun removeBreakpoint(breakpoint: XBreakpoint<*>) { breakpoints -= breakpoint }
}

/** Registers a type's breakpoints with a running debugger. */
abstract class XBreakpointHandler<B>(val breakpointTypeClass: Class<out XBreakpointType<*, *>>)
