// Stand-in for the CMake plug-in's highlighter: command names as keywords, strings and comments in their colours.
package com.jetbrains.cmake.psi

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import com.jetbrains.cmake.CMakeLexer
import com.jetbrains.cmake.CMakeTokens

open class CMakeSyntaxHighlighterFactory : SyntaxHighlighterFactory() {
  override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter = object : SyntaxHighlighter {
    override fun getHighlightingLexer() = CMakeLexer()
    override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> = when (tokenType) {
      CMakeTokens.COMMAND -> arrayOf(DefaultLanguageHighlighterColors.KEYWORD)
      CMakeTokens.STRING -> arrayOf(DefaultLanguageHighlighterColors.STRING)
      CMakeTokens.COMMENT -> arrayOf(DefaultLanguageHighlighterColors.LINE_COMMENT)
      else -> emptyArray()
    }
  }
}
