/*
 * Function object mapping a KtParameter to the CharSequence from getTypeString.
 */
package com.android.studio.ml.bot.action

import org.jetbrains.kotlin.psi.KtParameter

internal object KtParameterTypeName : (KtParameter) -> CharSequence {
  override fun invoke(element: KtParameter): CharSequence = getTypeString(element)
}
