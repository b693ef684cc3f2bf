package com.google.tools.aiplugin.editor.prediction

/** A unified diff; [chunks] are its hunks in order. */
data class Diff(val chunks: List<Chunk>) {
  /** A hunk starting at the 1-based line [oldStart] of the old text. */
  data class Chunk(val oldStart: Int, val lines: List<Line>)

  /** One line of a hunk; [content] keeps its line ending. */
  data class Line(val type: LineType, val content: String)

  /**
   * [text] with each hunk applied: its context and removed lines must stand at its old start
   * (shifted by the lines earlier hunks added or removed), else IllegalArgumentException.
   */
  fun apply(text: String): String {
    val lines = Differ.splitWithNewLines(text)
    var shift = 0
    for (chunk in chunks) {
      var at = maxOf(chunk.oldStart, 1) - 1 + shift
      for (line in chunk.lines) {
        when (line.type) {
          LineType.ADDED -> { lines.add(at++, line.content); shift++ }
          else -> {
            require(at < lines.size && lines[at].trimEnd('\n') == line.content.trimEnd('\n')) { "line ${at + 1} does not read: ${line.content.trimEnd()}" }
            if (line.type == LineType.REMOVED) { lines.removeAt(at); shift-- } else at++
          }
        }
      }
    }
    return lines.joinToString("")
  }

  /** The hunks as a unified diff reads them, each line ending in a line break. */
  override fun toString(): String = chunks.joinToString("") { chunk ->
    val old = chunk.lines.count { it.type != LineType.ADDED }
    val new = chunk.lines.count { it.type != LineType.REMOVED }
    "@@ -${chunk.oldStart},$old +${chunk.oldStart},$new @@\n" + chunk.lines.joinToString("") { line ->
      val mark = when (line.type) { LineType.ADDED -> '+'; LineType.REMOVED -> '-'; LineType.CONTEXT -> ' ' }
      "$mark${line.content.removeSuffix("\n")}\n"
    }
  }

  companion object {
    /**
     * Reads the hunks of a unified diff; file headers and other lines outside hunks are skipped.
     * Throws IllegalArgumentException where a hunk line has no mark or a header no old start.
     */
    fun parseDiff(text: String): Diff {
      val chunks = mutableListOf<Chunk>()
      var lines: MutableList<Line>? = null
      var oldLeft = 0
      var newLeft = 0
      for (line in text.lines()) {
        when {
          line.startsWith("@@") -> {
            val start = Regex("""^@@ -(\d+)""").find(line)?.groupValues?.get(1)?.toInt()
            require(start != null) { "hunk header without an old start: $line" }
            val counts = Regex("""^@@ -\d+(?:,(\d+))? \+\d+(?:,(\d+))?""").find(line)?.groupValues
            oldLeft = counts?.get(1)?.ifEmpty { "1" }?.toInt() ?: 0
            newLeft = counts?.get(2)?.ifEmpty { "1" }?.toInt() ?: 0
            lines = mutableListOf<Line>().also { chunks += Chunk(start, it) }
          }
          lines == null || oldLeft <= 0 && newLeft <= 0 && (line.startsWith("---") || line.startsWith("+++")) -> {}
          line.isEmpty() -> {}
          else -> {
            val type = when (line[0]) { '+' -> LineType.ADDED; '-' -> LineType.REMOVED; ' ' -> LineType.CONTEXT; else -> null }
            require(type != null) { "hunk line without a mark: $line" }
            if (type != LineType.ADDED) oldLeft--
            if (type != LineType.REMOVED) newLeft--
            lines += Line(type, line.substring(1) + "\n")
          }
        }
      }
      return Diff(chunks)
    }

    /** One hunk over all of [before], turning it into [after] line by line. */
    fun between(before: String, after: String): Diff = Diff(listOf(Chunk(1, Differ.calculateLineActions(before, after).flatMap {
      when (it) {
        is LineAction.Delete -> listOf(Line(LineType.REMOVED, it.before))
        is LineAction.Add -> listOf(Line(LineType.ADDED, it.after))
        is LineAction.Edit ->
          if (it.before == it.after) listOf(Line(LineType.CONTEXT, it.before))
          else listOf(Line(LineType.REMOVED, it.before), Line(LineType.ADDED, it.after))
      }
    })))
  }
}

enum class LineType { ADDED, REMOVED, CONTEXT }
