/*
 * Finds the Java methods called on one line of a source position. It resolves the file's PSI and
 * document, takes the line's start and end offsets, and keeps every method call expression whose
 * text range overlaps that span. Each call is resolved to its method, and duplicates are dropped.
 */
package com.android.tools.ndk.run.hybrid

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XSourcePosition

/** The Java methods that the calls on a source position's line call, for a step into them. Read under a read action. */
class MethodCollector(private val project: Project, private val position: XSourcePosition) {
  val methods: List<PsiMethod>
    get() {
      val file = PsiManager.getInstance(project).findFile(position.file) ?: return emptyList()
      val document = FileDocumentManager.getInstance().getDocument(position.file) ?: return emptyList()
      // A line outside the document yields no methods instead of an offset error from the
      // document.
      if (position.line !in 0 until document.lineCount) return emptyList()
      val start = document.getLineStartOffset(position.line)
      val end = document.getLineEndOffset(position.line)
      // Overlap rather than containment, so a call that starts on an earlier line but reaches into
      // this one also counts; calls that resolve to no method are skipped.
      return PsiTreeUtil.findChildrenOfType(file, PsiMethodCallExpression::class.java)
        .filter { it.textRange.startOffset < end && it.textRange.endOffset > start }
        .mapNotNull { it.resolveMethod() }
        .distinct()
    }
}
