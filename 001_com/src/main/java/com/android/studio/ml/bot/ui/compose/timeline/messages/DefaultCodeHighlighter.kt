/*
 * highlight returns a flow that emits once at once and again for each reHighlightingRequests item.
 * Each emission looks up the language's parser definition and lexes the code from scratch. The
 * private highlight walks the tokens, and key maps each token type to a default colour key. The
 * global scheme's attributes for that key become a SpanStyle over the token's range.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.android.studio.ml.bot.parse.ideLanguage
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.source.tree.ElementType
import com.intellij.psi.tree.IElementType
import java.awt.Font
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter
import org.jetbrains.kotlin.lexer.KtTokens
import com.android.tools.idea.studiobot.MimeType as StudioBotMimeType

/**
 * Highlights code by its language's lexer: keywords, strings and comments in the global editor colour scheme's colours. Code
 * whose language the IDE cannot lex stays plain. Highlights again on each of [reHighlightingRequests].
 */
class DefaultCodeHighlighter(private val project: Project, private val reHighlightingRequests: Flow<Unit>) : CodeHighlighter {
  override fun highlight(code: String, mimeType: MimeType): Flow<AnnotatedString> =
    flow {
      // The first emission gives a result before any request arrives.
      emit(Unit)
      // The flow ends only when reHighlightingRequests ends.
      emitAll(reHighlightingRequests)
    }.map {
      // The Jewel mime type is turned into the Studio bot's mime type to find the IDE language,
      // which is looked up again on every emission.
      val definition = LanguageParserDefinitions.INSTANCE.forLanguage(StudioBotMimeType(mimeType.toString()).ideLanguage())
      // Languages with no parser definition get the code unstyled.
      if (definition == null) AnnotatedString(code) else highlight(code, definition)
    }

  private fun highlight(code: String, definition: ParserDefinition): AnnotatedString = buildAnnotatedString {
    append(code)
    // The scheme is read on each pass, so a re-highlight uses the scheme current at that time.
    val scheme = EditorColorsManager.getInstance().globalScheme
    val lexer = definition.createLexer(project)
    lexer.start(code)
    // A null token type marks the end of the input.
    while (lexer.tokenType != null) {
      key(lexer.tokenType!!, definition)?.let(scheme::getAttributes)?.let {
        val style = SpanStyle(
          color = it.foregroundColor?.let { color -> Color(color.rgb) } ?: Color.Unspecified,
          fontWeight = if (it.fontType and Font.BOLD != 0) FontWeight.Bold else null,
          fontStyle = if (it.fontType and Font.ITALIC != 0) FontStyle.Italic else null,
        )
        // Token offsets index into code, which is appended whole above, so spans line up with the
        // text.
        addStyle(style, lexer.tokenStart, lexer.tokenEnd)
      }
      lexer.advance()
    }
  }

  /**
   * Comments are checked first, then strings, then keywords, so a token in several sets takes the
   * first match. Every comment token maps to LINE_COMMENT. Kotlin and Java keyword sets apply
   * whatever the language.
   */
  private fun key(type: IElementType, definition: ParserDefinition) = when {
    definition.commentTokens.contains(type) -> DefaultLanguageHighlighterColors.LINE_COMMENT
    definition.stringLiteralElements.contains(type) -> DefaultLanguageHighlighterColors.STRING
    KtTokens.KEYWORDS.contains(type) || ElementType.KEYWORD_BIT_SET.contains(type) -> DefaultLanguageHighlighterColors.KEYWORD
    else -> null
  }
}
