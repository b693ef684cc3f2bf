// Stand-in for the host's formatter: a language's model builder (`com.intellij.lang.formatter`) makes a model of a file
// that writes its formatting into the document.
package com.intellij.formatting

import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleSettings

interface FormattingModel {
  /** Writes the formatted text into the file's document. */
  fun commitChanges()
}

interface FormattingModelBuilder {
  fun createModel(element: PsiElement?, settings: CodeStyleSettings?): FormattingModel

  companion object {
    const val EP_NAME = "com.intellij.lang.formatter"
  }
}
