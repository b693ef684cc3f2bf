/*
 * Returns the range unchanged when CMake support is disabled for the project, and otherwise defers
 * to the CMake pre-format step.
 */
package com.android.tools.ndk.cmake

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange

class CMakePreFormatProcessor : com.jetbrains.cmake.formatting.CMakePreFormatProcessor() {

  override fun process(element: ASTNode, range: TextRange): TextRange {
    val psi = element.psi
    if (!cmakeSupportEnabledForProject(psi.project)) {
      return range
    }
    return super.process(element, range)
  }
}
