// Stand-in for the host's code style settings: the indent size of a file type.
package com.intellij.psi.codeStyle

import com.intellij.openapi.fileTypes.FileType

open class CodeStyleSettings {
  open fun getIndentSize(fileType: FileType?): Int = 2
}
