package com.android.studio.ml.suggestion.controls.viewmodel

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Whether text is unchanged, original text the suggestion replaces, or the suggested new text. */
enum class DiffStyle { None, Original, New }

/** A piece of displayed code; null [textAttributes] show it in the editor's default style. */
data class CodeDisplaySnippet(val text: String, val diffStyle: DiffStyle, val textAttributes: TextAttributes? = null)

/** One displayed line of code. */
data class CodeDisplayRow(val snippets: List<CodeDisplaySnippet>)

/** The text before and after [chunk] on the lines it starts and ends on. */
private fun AnchoredDiffChunk.lineContext(): Pair<String, String> {
  val document = rangeMarker.document
  val text = document.charsSequence
  val lineStart = document.getLineStartOffset(document.getLineNumber(rangeMarker.startOffset))
  val lineEnd = document.getLineEndOffset(document.getLineNumber(rangeMarker.endOffset))
  return text.substring(lineStart, rangeMarker.startOffset) to text.substring(rangeMarker.endOffset, lineEnd)
}

/** [parts] split into rows at line breaks, keeping only rows that show a change. */
private fun changedRows(vararg parts: Pair<String, DiffStyle>): List<CodeDisplayRow> {
  val rows = mutableListOf(mutableListOf<CodeDisplaySnippet>())
  for ((text, style) in parts) text.split('\n').forEachIndexed { i, line ->
    if (i > 0) rows += mutableListOf<CodeDisplaySnippet>()
    if (line.isNotEmpty()) rows.last() += CodeDisplaySnippet(line, style)
  }
  return rows.filter { row -> row.any { it.diffStyle != DiffStyle.None } }.map(::CodeDisplayRow)
}

/**
 * The line of a single-line [chunk] as snippets: the text before it, its original content, its new
 * content and the text after it, empty ones left out.
 */
fun createHighlightedSnippetsForSingleLineChunk(chunk: AnchoredDiffChunk, project: Project, file: VirtualFile): List<CodeDisplaySnippet> {
  val (before, after) = chunk.lineContext()
  return listOf(before to DiffStyle.None, chunk.originalContent to DiffStyle.Original, chunk.newContent to DiffStyle.New,
                after to DiffStyle.None).filter { it.first.isNotEmpty() }.map { CodeDisplaySnippet(it.first, it.second) }
}

/**
 * The lines of [chunk] as rows: first the original lines that hold original content, then the new
 * lines that hold new content, each with the unchanged text of its line.
 */
fun createHighlightedRowsForChunk(chunk: AnchoredDiffChunk, project: Project, file: VirtualFile): List<CodeDisplayRow> {
  val (before, after) = chunk.lineContext()
  return changedRows(before to DiffStyle.None, chunk.originalContent to DiffStyle.Original, after to DiffStyle.None) +
    changedRows(before to DiffStyle.None, chunk.newContent to DiffStyle.New, after to DiffStyle.None)
}
