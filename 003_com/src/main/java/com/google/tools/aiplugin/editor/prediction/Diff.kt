package com.google.tools.aiplugin.editor.prediction

/** A unified diff; [chunks] are its hunks in order. */
data class Diff(val chunks: List<Chunk>) {
  /** A hunk starting at the 1-based line [oldStart] of the old text. */
  data class Chunk(val oldStart: Int, val lines: List<Line>)

  /** One line of a hunk; [content] keeps its line ending. */
  data class Line(val type: LineType, val content: String)
}

enum class LineType { ADDED, REMOVED, CONTEXT }
