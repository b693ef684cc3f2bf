/*
 * Gives CMake files a highlighter that colors nothing when CMake support is disabled for the
 * project. Otherwise it returns the regular CMake highlighter.
 */
package com.android.tools.ndk.cmake

import com.intellij.lexer.EmptyLexer
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType

class CMakeSyntaxHighlighterFactory : com.jetbrains.cmake.psi.CMakeSyntaxHighlighterFactory() {

    override fun getSyntaxHighlighter(project: Project?, virtualFile: VirtualFile?): SyntaxHighlighter {
        return if (!cmakeSupportEnabledForProject(project)) {
            EmptyCMakeHighlighter()
        } else super.getSyntaxHighlighter(project, virtualFile)
    }

    /**
     * Pairs an empty lexer with no text attributes for any token type, so no CMake tokens get
     * colored.
     */
    private class EmptyCMakeHighlighter : SyntaxHighlighter {
        override fun getHighlightingLexer(): Lexer {
            return EmptyLexer()
        }

        override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> {
            return emptyArray()
        }
    }
}
