// Stand-in for the host's code completion: contributors registered per language on `com.intellij.completion.contributor`,
// asked with the element at the caret, adding lookup strings that match the typed prefix.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

open class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  companion object {
    const val EP_NAME = "com.intellij.completion.contributor"
  }
}

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val editor: Editor, val offset: Int)

/** Keeps the variants that start with [prefix] (case-insensitive), each once. */
class CompletionResultSet(val prefix: String) {
  val variants = linkedSetOf<String>()
  fun addElement(lookupString: String) { if (lookupString.startsWith(prefix, ignoreCase = true)) variants += lookupString }
}
