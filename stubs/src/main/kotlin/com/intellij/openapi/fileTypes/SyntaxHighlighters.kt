// Stand-in for the host's syntax highlighters and FileTypeManager (over the core's file type registry).
package com.intellij.openapi.fileTypes

import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.tree.IElementType

abstract class SyntaxHighlighterBase : SyntaxHighlighter {
  companion object {
    @JvmStatic fun pack(key: TextAttributesKey) = arrayOf(key)
  }
}

class FileTypeManager {
  /** The type the core's file type registry gives files of that extension. */
  fun getFileTypeByExtension(extension: String): FileType = FileTypeRegistry.getInstance().getFileTypeByFileName("file.$extension")

  companion object {
    private val instance = FileTypeManager()
    @JvmStatic fun getInstance() = instance
  }
}
