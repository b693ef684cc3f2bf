// Stand-in for the host's clipboard manager: the system clipboard.
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.Transferable

open class CopyPasteManager {
  open fun setContents(content: Transferable) = Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
