// Stand-in for the host's clipboard manager: the system clipboard, or one of the IDE's own where the machine has no display.
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.Transferable

open class CopyPasteManager {
  private val clipboard = if (GraphicsEnvironment.isHeadless()) Clipboard("IDE") else Toolkit.getDefaultToolkit().systemClipboard

  open fun setContents(content: Transferable) = clipboard.setContents(content, null)

  open val contents: Transferable? get() = clipboard.getContents(this)

  companion object {
    private val instance = CopyPasteManager()
    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
