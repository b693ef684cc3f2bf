/*
 * Function object mapping a PsiParameter to the CharSequence from getTypeString.
 */
package com.android.studio.ml.bot.action

import com.intellij.psi.PsiParameter

internal object PsiParameterTypeName : (PsiParameter) -> CharSequence {
  override fun invoke(element: PsiParameter): CharSequence = getTypeString(element)
}
