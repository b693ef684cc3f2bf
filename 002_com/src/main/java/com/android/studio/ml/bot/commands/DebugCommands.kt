/*
 * Handles debugger commands for the project's open text editor: starting a debug run, removing all
 * breakpoints, and adding a breakpoint at a line or in named methods. setBreakpoint parses the
 * arguments and sends "at" requests to the Java debugger's BreakpointManager on the editor
 * document. "in" requests walk the PSI tree of the editor's Kotlin or Java file, and each matching
 * function or constructor gets a typed XDebugger line breakpoint through createBreakpointOfType.
 * Changes to the breakpoint model happen inside write actions, and each command reports back as a
 * Result carrying a message and a success flag.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.getTextEditor
import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.ui.breakpoints.Breakpoint
import com.intellij.debugger.ui.breakpoints.BreakpointManager
import com.intellij.debugger.ui.breakpoints.JavaMethodBreakpointType
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.JavaRecursiveElementVisitor
import com.intellij.psi.PsiMethod
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import org.jetbrains.java.debugger.breakpoints.properties.JavaBreakpointProperties
import org.jetbrains.java.debugger.breakpoints.properties.JavaLineBreakpointProperties
import org.jetbrains.kotlin.idea.debugger.core.breakpoints.KotlinFunctionBreakpointType
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtPrimaryConstructor
import org.jetbrains.kotlin.psi.KtSecondaryConstructor
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid
import org.jetbrains.kotlin.psi.psiUtil.containingClass

object DebugCommands : Commands {
  /**
   * Argument handling is left entirely to ExecutionCommands.run, which is given three fixed
   * labels.
   */
  fun debug(environment: Environment, arguments: List<String>) = ExecutionCommands.run(environment, arguments, "Debug", "Debugging", "Debug")

  /**
   * Reports success even when there was nothing to remove.
   */
  fun clearBreakpoints(project: Project) : Result {
    runWriteAction {
      val manager = XDebuggerManager.getInstance(project).breakpointManager
      // allBreakpoints yields an array built before the loop starts, so removing entries during
      // the forEach does not disturb the iteration.
      manager.allBreakpoints.forEach { manager.removeBreakpoint(it) }
    }
    return Result("Cleared breakpoints")
  }

  fun setBreakpoint(environment: Environment, arguments: List<String>): Result {
    if (arguments.size < 2 || (arguments[0] != "at" && arguments[0] != "in")) {
      return Result("Expected `at <line>` or `in <method>`", false)
    }
    val project = environment.project

    if (arguments[0] == "at") {
      // Users give 1-based line numbers while the editor document is 0-based. For example, "at 10"
      // passes index 9, and the success message adds the 1 back.
      val line = arguments.last().toIntOrNull()
      if (line != null) {
        return setLineBreakpoint(project, line - 1)
        ?: Result("Failed creating breakpoint", false)
      } else {
        return Result("Expected line number after at", false)
      }
    } else {
      // This always holds here, because the first check already rejected any keyword other than
      // "at" or "in".
      assert(arguments[0] == "in")
      val method = arguments.last()
      return setMethodBreakpoint(project, method)
        ?: Result("Failed creating breakpoint", false)
    }

  }

  /**
   * Returns null on any failure, and setBreakpoint turns that into a generic failure message. The
   * line is a 0-based index into the editor's document.
   */
  private fun setLineBreakpoint(project: Project, line: Int): Result? {
    val debugManager = DebuggerManagerEx.getInstanceEx(project)
    if (debugManager == null) {
      return null
    }

    val textEditor = getTextEditor(project)
    if (textEditor == null) {
      return null
    }

    val manager = debugManager.breakpointManager
    // A null result from addLineBreakpoint, meaning no breakpoint was created for that line,
    // counts as a failure.
    manager.addLineBreakpoint(textEditor.document, line) ?: return null
    return Result("Added breakpoint on line ${line + 1}")
  }

  /**
   * Places a breakpoint for a single PSI element, with the breakpoint type chosen by the element's
   * kind. The line is computed from the editor's document, so the element must come from the file
   * shown in that editor; the visitors in the name-based overload only pass such elements.
   */
  private fun setMethodBreakpoint(editor: Editor, element: PsiElement) : Boolean {
    val project = editor.project ?: return false

    val manager = XDebuggerManager.getInstance(project).breakpointManager
    val document = editor.document
    if (element is KtNamedFunction) {
      // Kotlin breakpoints are placed on the line where the body starts
      val textRange = element.bodyExpression?.textRange ?: return false
      val offset = textRange.startOffset
      val line = document.getLineNumber(offset)
      val file = element.containingFile
      return createKotlinFunctionBreakpoint(project, manager, file, line)
    } else if (element is KtConstructor<*>) {
      // A constructor without a body expression gets no breakpoint and reports false.
      val textRange = element.bodyExpression?.textRange ?: return false
      val offset = textRange.startOffset
      val line = document.getLineNumber(offset)
      val file = element.containingFile
      return createKotlinFunctionBreakpoint(project, manager, file, line)
    } else {
      // Non-Kotlin elements, here Java methods, use the line where the element's own text range
      // starts.
      val textRange = element.textRange
      val offset = textRange.startOffset
      val line = document.getLineNumber(offset)
      val file = element.containingFile
      return createJavaMethodBreakpoint(project, manager, file, line)
    }
  }

  /**
   * Looks up the registered instance of the given breakpoint type class. The cast assumes that
   * instance is a line breakpoint type.
   */
  private fun <T : XBreakpointType<*, *>?> findBreakpointType(breakpointTypeClass: Class<T>): XLineBreakpointType<XBreakpointProperties<*>> {
    @Suppress("UNCHECKED_CAST")
    return XDebuggerUtil.getInstance().findBreakpointType(breakpointTypeClass) as XLineBreakpointType<XBreakpointProperties<*>>
  }

  private fun createBreakpointOfType(project: Project,
                                     breakpointManager: XBreakpointManager,
                                     breakpointType: XLineBreakpointType<XBreakpointProperties<*>>,
                                     lineIndex: Int,
                                     virtualFile: VirtualFile,
                                     lambdaOrdinal: Int? = null): Breakpoint<out JavaBreakpointProperties<*>>? {
    // Checking placement first means no breakpoint is created on lines the type rejects.
    if (!breakpointType.canPutAt(virtualFile, lineIndex, project)) {
      return null
    }

    val xBreakpoint = runWriteAction {
      val properties = breakpointType.createBreakpointProperties(virtualFile, lineIndex)
      if (properties is JavaLineBreakpointProperties) {
        // Only Java line properties carry an inline position. No caller here passes lambdaOrdinal,
        // so the value is the default null.
        properties.encodedInlinePosition = lambdaOrdinal
      }
      breakpointManager.addLineBreakpoint(breakpointType, virtualFile.url, lineIndex, properties)
    }

    // The new XBreakpoint is converted to the Java debugger's Breakpoint. Callers treat a null
    // result as failure.
    return BreakpointManager.getJavaBreakpoint(xBreakpoint)
  }

  private fun createKotlinFunctionBreakpoint(project: Project,
                                             breakpointManager: XBreakpointManager,
                                             file: PsiFile,
                                             lineIndex: Int): Boolean {
    val breakpointType = findBreakpointType(KotlinFunctionBreakpointType::class.java)
    val breakpoint = createBreakpointOfType(project, breakpointManager, breakpointType, lineIndex, file.virtualFile)
    return breakpoint != null
  }

  private fun createJavaMethodBreakpoint(project: Project,
                                         breakpointManager: XBreakpointManager,
                                         file: PsiFile,
                                         lineIndex: Int): Boolean {
    val breakpointType = findBreakpointType(JavaMethodBreakpointType::class.java)

    val breakpoint = createBreakpointOfType(project, breakpointManager, breakpointType,  lineIndex, file.virtualFile)
    return breakpoint != null
  }

  /**
   * Returns null only when no text editor is open. If the editor's file is neither Kotlin nor
   * Java, nothing is visited and the result is the "No methods" failure.
   */
  private fun setMethodBreakpoint(project: Project, methodName: String): Result? {
    val editor = getTextEditor(project) ?: return null

    // Counts only elements where a breakpoint was actually created, not every name match.
    var count = 0
    val file = FileDocumentManager.getInstance().getFile(editor.document)
    if (file != null) {
      val psiFile = PsiManager.getInstance(project).findFile(file)
      if (psiFile != null) {
        if (psiFile is KtFile) {
          psiFile.accept(object : KtTreeVisitorVoid() {
            override fun visitNamedFunction(function: KtNamedFunction) {
              if (function.name == methodName) {
                if (setMethodBreakpoint(editor, function)) {
                  count++
                }
              }
              // Calling super keeps the traversal going into nested declarations, so local and
              // nested functions with the same name are matched too.
              super.visitNamedFunction(function)
            }

            override fun visitPrimaryConstructor(constructor: KtPrimaryConstructor) {
              // Constructors are matched by the name of their containing class. For example, "in
              // Foo" targets the constructors of every class named Foo.
              val method = constructor.containingClass()?.name
              if (method == methodName) {
                if (setMethodBreakpoint(editor, constructor)) {
                  count++
                }
              }
              super.visitPrimaryConstructor(constructor)
            }

            override fun visitSecondaryConstructor(constructor: KtSecondaryConstructor) {
              val method = constructor.containingClass()?.name
              if (method == methodName) {
                if (setMethodBreakpoint(editor, constructor)) {
                  count++
                }
              }
              super.visitSecondaryConstructor(constructor)
            }
          })
        } else if (psiFile is PsiJavaFile) {
          psiFile.accept(object : JavaRecursiveElementVisitor() {
            override fun visitMethod(method: PsiMethod) {
              // A Java method matches either by its own name or, for a constructor, by the name of
              // its class.
              if (method.name == methodName || (method.isConstructor && method.containingClass?.name == methodName)) {
                if (setMethodBreakpoint(editor, method)) {
                  count++
                }
              }
              super.visitMethod(method)
            }
          })        }
      }
    }

    // The message depends on the count. For example, 3 gives "Added 3 breakpoints for foo", 1
    // gives the singular "in method" wording, and 0 gives a failure Result.
    return if (count > 0) {
      if (count > 1) {
        Result("Added $count breakpoints for $methodName")
      } else {
        Result("Added breakpoint in method $methodName")
      }
    } else {
      Result("No methods named $methodName found", false)
    }
  }
}
