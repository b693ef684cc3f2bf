// Stand-in for the host's Java debugger: its line and method breakpoint types, the breakpoint manager that sets a line breakpoint in a
// document, and the Java view of a breakpoint.
package com.intellij.debugger.ui.breakpoints

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import org.jetbrains.java.debugger.breakpoints.properties.JavaBreakpointProperties
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties
import org.jetbrains.java.debugger.breakpoints.properties.JavaMethodBreakpointProperties

class JavaLineBreakpointType : XLineBreakpointType<JavaLineBreakpointProperties>("java-line") {
  override fun createBreakpointProperties(file: VirtualFile, line: Int) = JavaLineBreakpointProperties()
}

open class JavaMethodBreakpointType(id: String = "java-method") : XLineBreakpointType<JavaMethodBreakpointProperties>(id) {
  override fun createBreakpointProperties(file: VirtualFile, line: Int) = JavaMethodBreakpointProperties()
}

/** A breakpoint of the Java debugger. */
class Breakpoint<P : JavaBreakpointProperties<*>>(val xBreakpoint: XBreakpoint<P>)

class BreakpointManager(private val project: Project, private val breakpoints: XBreakpointManager) {
  /** A line breakpoint on [line] (0-based) of [document]'s file, or null where none may stand. */
  fun addLineBreakpoint(document: Document, line: Int): Breakpoint<JavaLineBreakpointProperties>? {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return null
    val type = XDebuggerUtil.getInstance().findBreakpointType(JavaLineBreakpointType::class.java)
    if (!type.canPutAt(file, line, project)) return null
    return Breakpoint(breakpoints.addLineBreakpoint(type, file.url, line, type.createBreakpointProperties(file, line)))
  }

  companion object {
    /** The Java debugger's view of [xBreakpoint], when it is one of the Java debugger's. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun getJavaBreakpoint(xBreakpoint: XBreakpoint<*>?): Breakpoint<out JavaBreakpointProperties<*>>? =
      (xBreakpoint?.takeIf { it.properties is JavaBreakpointProperties<*> } as XBreakpoint<JavaBreakpointProperties<*>>?)?.let { Breakpoint(it) }
  }
}
