/*
 * Matcher that accepts every PsiElement it is given, with no checks.
 */
package com.android.studio.ml.bot.action

import com.intellij.psi.PsiElement

object AnyPsiElementFilter : (PsiElement) -> Boolean {
  override fun invoke(element: PsiElement): Boolean = true
}
