// Stand-in for the host's LexerEditorHighlighter: an editor highlighter over a syntax highlighter's lexer.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter

class LexerEditorHighlighter(highlighter: SyntaxHighlighter, scheme: EditorColorsScheme) : EditorHighlighter(highlighter.getHighlightingLexer())
