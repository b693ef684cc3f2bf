// Stand-in for the host's console content types: the kinds of printed text, and the console background colour key.
package com.intellij.execution.ui

import com.intellij.openapi.editor.colors.ColorKey

class ConsoleViewContentType {
  companion object {
    @JvmField val CONSOLE_BACKGROUND_KEY: ColorKey = ColorKey.createColorKey("CONSOLE_BACKGROUND_KEY")
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType()
    @JvmField val ERROR_OUTPUT = ConsoleViewContentType()
    @JvmField val SYSTEM_OUTPUT = ConsoleViewContentType()
  }
}
