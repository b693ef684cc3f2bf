// Stand-in for the CMake plug-in's formatter: each line indented by the command blocks (if, foreach, while, function,
// macro, block) and the open parentheses it stands in; the pre-format processor drops trailing blanks.
package com.jetbrains.cmake.formatting

import com.intellij.formatting.FormattingModel
import com.intellij.formatting.FormattingModelBuilder
import com.intellij.lang.ASTNode
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.impl.source.codeStyle.PreFormatProcessor
import com.jetbrains.cmake.CMakeFileType
import com.jetbrains.cmake.CMakeLexer
import com.jetbrains.cmake.CMakeTokens

open class CMakeFormattingModelBuilder : FormattingModelBuilder {
  override fun createModel(element: PsiElement?, settings: CodeStyleSettings?): FormattingModel = object : FormattingModel {
    override fun commitChanges() {
      val file = element?.containingFile ?: return
      val document = FileDocumentManager.getInstance().getDocument(file.viewProvider.virtualFile) ?: return
      val text = document.text
      val unit = " ".repeat((settings ?: CodeStyleSettings()).getIndentSize(CMakeFileType))
      val depthAt = IntArray(text.length + 1)
      var depth = 0
      val lexer = CMakeLexer().apply { start(text, 0, text.length, 0) }
      while (lexer.tokenType != null) {
        val word = text.substring(lexer.tokenStart, lexer.tokenEnd).lowercase()
        when {
          lexer.tokenType == CMakeTokens.COMMAND && word in CLOSERS -> depth--
          lexer.tokenType == CMakeTokens.RPAREN -> depth--
        }
        depthAt[lexer.tokenStart] = depth.coerceAtLeast(0) + if (lexer.tokenType == CMakeTokens.COMMAND && word in MIDDLES) -1 else 0
        when {
          lexer.tokenType == CMakeTokens.COMMAND && word in OPENERS -> depth++
          lexer.tokenType == CMakeTokens.LPAREN -> depth++
        }
        lexer.advance()
      }
      // Every line of the file gets its indent rewritten, whatever range was asked for, whereas
      // with the platform formatter only the range asked for changes.
      for (line in document.lineCount - 1 downTo 0) {
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        val first = (start until end).firstOrNull { !text[it].isWhitespace() } ?: continue
        document.replaceString(start, first, unit.repeat(depthAt[first].coerceAtLeast(0)))
      }
      PsiDocumentManager.getInstance(file.project).commitDocument(document)
    }
  }

  private companion object {
    val OPENERS = setOf("if", "foreach", "while", "function", "macro", "block")
    val MIDDLES = setOf("else", "elseif")
    val CLOSERS = setOf("endif", "endforeach", "endwhile", "endfunction", "endmacro", "endblock")
  }
}

open class CMakePreFormatProcessor : PreFormatProcessor {
  override fun process(element: ASTNode, range: TextRange): TextRange {
    val psi = element.psi
    val document = FileDocumentManager.getInstance().getDocument(psi.containingFile.viewProvider.virtualFile) ?: return range
    var end = range.endOffset
    val lines = document.getLineNumber(range.startOffset)..document.getLineNumber(minOf(range.endOffset, document.textLength))
    for (line in lines.reversed()) {
      val lineEnd = document.getLineEndOffset(line)
      var blank = lineEnd
      while (blank > document.getLineStartOffset(line) && document.charsSequence[blank - 1].let { it == ' ' || it == '\t' }) blank--
      if (blank < lineEnd) { document.replaceString(blank, lineEnd, ""); if (lineEnd <= end) end -= lineEnd - blank }
    }
    PsiDocumentManager.getInstance(psi.project).commitDocument(document)
    return TextRange(range.startOffset, end)
  }
}
