/*
 * Builds a diff view in two steps: another provider's highlighter colours the text, then line
 * backgrounds are laid on top. Every value the inner flow emits is rebuilt with fresh spans, found
 * by walking the raw code line by line.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/**
 * DiffHighlighterProvider reports this as its language, so lookups by this mime type pick the diff
 * highlighter.
 */
val DIFF_MIMETYPE = MimeType("text/x-diff")

private val LOG = Logger.getInstance(DiffCodeHighlighter::class.java)

/** A diff highlighted as [highlighterProvider] highlights it, its added lines on green and its removed lines on red. */
class DiffCodeHighlighter(private val project: Project, private val highlighterProvider: HighlighterProvider, private val scope: CoroutineScope) :
  CodeHighlighter {
  override fun highlight(code: String, mimeType: MimeType): Flow<AnnotatedString> =
    highlighterProvider.getHighlighter(project, scope).highlight(code, mimeType).map { highlighted ->
      buildAnnotatedString {
        // Span offsets come from the raw code, so they line up only while the highlighted text
        // keeps code's characters one for one.
        append(highlighted)
        var start = 0
        // Empty lines and lines starting with any other character get no span.
        code.lines().forEach { line ->
          when (line.firstOrNull()) {
            '+' -> addStyle(SpanStyle(background = Color(0x3349A35C)), start, start + line.length)
            '-' -> addStyle(SpanStyle(background = Color(0x33DB5C5C)), start, start + line.length)
          }
          // Moves past the line and the newline that lines() dropped, so "+a\n-b" gets spans 0..2
          // and 3..5.
          start += line.length + 1
        }
      }
    }
}
