package com.android.tools.ndk.cmake

import com.intellij.formatting.FormattingModel
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleSettings

class CMakeFormattingModelBuilder : com.jetbrains.cmake.formatting.CMakeFormattingModelBuilder() {

  /**
   * The element may be null. The project lookup is null-safe, and the element goes to the base
   * builder unchanged.
   */
  override fun createModel(element: PsiElement?, settings: CodeStyleSettings?): FormattingModel {
    if (!cmakeSupportEnabledForProject(element?.project)) {
      // A model that commits nothing leaves the text as it is when support is disabled.
      return object : FormattingModel {
        override fun commitChanges() {}
      }
    }
    return super.createModel(element, settings)
  }
}
