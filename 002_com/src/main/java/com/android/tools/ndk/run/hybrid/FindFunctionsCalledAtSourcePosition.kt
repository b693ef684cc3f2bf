/*
 * Lists the JVM methods called by Kotlin code on the line of a debugger source position. The
 * line's text range is found first. The search then climbs from the element at the line start to
 * an ancestor covering the whole line. Call expressions that touch the line are gathered from that
 * element, its descendants and its later siblings. Each callee name is resolved and kept only as a
 * JvmMethodInfo, with duplicates dropped.
 */
package com.android.tools.ndk.run.hybrid

import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.XSourcePosition

import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNameReferenceExpression

fun findFunctionsCalledAtSourcePosition(project: Project,
                                        sourcePosition: XSourcePosition): List<JvmMethodInfo> {
  val file = PsiManager.getInstance(project).findFile(sourcePosition.file) as? KtFile ?: return listOf()
  val lineRange = getLineRange(sourcePosition) ?: return listOf()
  var startingElement: PsiElement? = file.findElementAt(lineRange.startOffset)
  // A null element skips the loop, and a null parent breaks it, keeping the topmost element found.
  while (startingElement?.textRange?.contains(lineRange) == false) {
    startingElement = startingElement.parent ?: break
  }
  val allCalls = mutableListOf<KtCallExpression>()
  collectAllKtFunctions(allCalls, startingElement, lineRange)
  return allCalls.flatMap { resolveCalledFunction(it) }.distinct()
}

private fun getLineRange(sourcePosition: XSourcePosition): TextRange? {
  val doc = FileDocumentManager.getInstance().getDocument(sourcePosition.file) ?: return null
  return TextRange(doc.getLineStartOffset(sourcePosition.line), doc.getLineEndOffset(sourcePosition.line))
}

private fun collectAllKtFunctions(
    list: MutableList<KtCallExpression>, element: PsiElement?, lineRange: TextRange) {
  var elem: PsiElement? = element ?: return
  // Intersection, not containment, keeps calls that span several lines.
  if (elem is KtCallExpression && lineRange.intersects(elem.textRange)) {
    list.add(elem)
  }
  collectAllKtFunctions(list, elem!!.firstChild, lineRange)
  // The recursion goes one level deeper per sibling as well as per child.
  collectAllKtFunctions(list, elem.nextSibling, lineRange)
}

private fun resolveCalledFunction(callExpression: KtCallExpression): List<JvmMethodInfo> {
  val referenceExpression = callExpression.calleeExpression as? KtNameReferenceExpression
                            ?: return listOf()
  return referenceExpression
      .references
      .map { MethodInfo.fromPsiElement(it.resolve()) }
      .mapNotNull { it as? JvmMethodInfo }
}
