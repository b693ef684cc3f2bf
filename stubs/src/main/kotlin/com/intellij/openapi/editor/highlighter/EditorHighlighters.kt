// Stand-in for the host's editor highlighters: the tokens of the file type's lexer, each with plain text attributes.
package com.intellij.openapi.editor.highlighter

import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project

interface HighlighterIterator {
  val start: Int
  val end: Int
  val textAttributes: TextAttributes
  fun atEnd(): Boolean
  fun advance()
}

/** Without a lexer the whole text is one token. */
open class EditorHighlighter(private val lexer: Lexer?) {
  private var tokens = listOf<IntRange>()

  fun setText(text: CharSequence) {
    tokens = if (lexer == null) listOf(0 until text.length) else buildList {
      lexer.start(text)
      while (lexer.tokenType != null) { add(lexer.tokenStart until lexer.tokenEnd); lexer.advance() }
    }
  }

  fun createIterator(startOffset: Int): HighlighterIterator = object : HighlighterIterator {
    var i = tokens.indexOfFirst { it.last >= startOffset }.let { if (it < 0) tokens.size else it }
    override val start get() = tokens[i].first
    override val end get() = tokens[i].last + 1
    // Every token gets empty attributes in this stub, unlike the platform's lexer highlighter,
    // which gives each token the colour scheme's attributes for its highlight keys.
    override val textAttributes get() = TextAttributes()
    override fun atEnd() = i >= tokens.size
    override fun advance() { i++ }
  }
}

class EditorHighlighterFactory {
  fun createEditorHighlighter(project: Project?, fileType: FileType) =
    EditorHighlighter((fileType as? LanguageFileType)?.language?.let { LanguageParserDefinitions.INSTANCE.forLanguage(it) }?.createLexer(project))

  companion object {
    fun getInstance() = EditorHighlighterFactory()
  }
}
