// Stand-in for the host's inspection quick fixes: a problem found on an element (and a range in it), and a fix that
// applies to it.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface ProblemDescriptor {
  val psiElement: PsiElement?
  /** The highlighted range, relative to [psiElement]; null for the whole element. */
  val textRangeInElement: TextRange?
}

interface LocalQuickFix {
  fun getName(): String = getFamilyName()
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}
