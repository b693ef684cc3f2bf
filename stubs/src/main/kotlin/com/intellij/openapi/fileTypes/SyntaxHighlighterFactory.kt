// Stand-in for the host's syntax highlighter factories, registered per language on `com.intellij.lang.syntaxHighlighterFactory`.
package com.intellij.openapi.fileTypes

import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class SyntaxHighlighterFactory {
  abstract fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter?

  companion object {
    const val EP_NAME = "com.intellij.lang.syntaxHighlighterFactory"

    /** The highlighter of the first factory registered for the file's language, if any. */
    @JvmStatic fun getSyntaxHighlighter(fileType: FileType, project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter? {
      val language = (fileType as? LanguageFileType)?.language ?: return null
      return LanguageExtensionPoint.forLanguage<SyntaxHighlighterFactory>(EP_NAME, language).firstNotNullOfOrNull { it.getSyntaxHighlighter(project, virtualFile) }
    }
  }
}
