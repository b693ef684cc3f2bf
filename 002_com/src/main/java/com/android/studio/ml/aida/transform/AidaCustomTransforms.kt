/*
 * Reads text around the first caret of a file context inside a read action: whole lines covering
 * the selection, or up to four lines either side of the caret's line.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.getText
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange

private const val TAKE_LINES_BEFORE_CURSOR = 4
private const val TAKE_LINES_AFTER_CURSOR = 4

/**
 * Returns the currently selected text if there's a selection, otherwise the [TAKE_LINES_BEFORE_CURSOR] and
 * [TAKE_LINES_AFTER_CURSOR] surrounding current cursor.
 */
suspend fun FileContext.getSelection(): String {
  // Only the first caret counts; no carets gives an empty string.
  val firstCaretInfo = caretInfos.firstOrNull() ?: return ""
  return readAction {
    val document =
      FileDocumentManager.getInstance().getDocument(file)
        ?: throw IllegalArgumentException("Required value was null.")
    val lineCount = document.lineCount
    if (lineCount == 0) return@readAction "" // at least one line for getLineStartOffset()
    val (startLine, endLine) =
      if (firstCaretInfo.selectionRange.isEmpty) {
        val currentLineNumber = document.getLineNumber(firstCaretInfo.offset)
        (currentLineNumber - TAKE_LINES_BEFORE_CURSOR).coerceAtLeast(0) to
          (currentLineNumber + TAKE_LINES_AFTER_CURSOR).coerceAtMost(lineCount - 1)
      } else {
        // A selection widens to whole lines, from its first line's start to its last line's end.
        document.getLineNumber(firstCaretInfo.selectionRange.startOffset) to
          document.getLineNumber(firstCaretInfo.selectionRange.endOffset)
      }
    val startOffset = document.getLineStartOffset(startLine)
    val endOffset = document.getLineEndOffset(endLine)

    document.getText(TextRange(startOffset, endOffset))
  }
}
