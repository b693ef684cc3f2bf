// Stand-in for the host's pre-format processors (`com.intellij.preFormatProcessor`): run over a range before the
// formatter, giving back the range as it stands after their changes.
package com.intellij.psi.impl.source.codeStyle

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange

interface PreFormatProcessor {
  fun process(element: ASTNode, range: TextRange): TextRange

  companion object {
    const val EP_NAME = "com.intellij.preFormatProcessor"
  }
}
