package com.google.tools.aiplugin.editor.prediction.grouping

import com.google.tools.aiplugin.editor.prediction.Delta
import com.google.tools.aiplugin.editor.prediction.LineAction
import com.google.tools.aiplugin.editor.prediction.LineEdit

data class DeltaWithMetadata(
  /** The line number to which the [Delta] applies, as recorded by the [LineEdit] it was part of. */
  val lineNumber: Int,

  /** The original [Delta], an atomic change to a single line. */
  val delta: Delta,

  /**
   * The distance from the previous [Delta] on the same line, defined as the number of characters
   * between the end of the previous [Delta] [before] string and the start of the current [Delta].
   *
   * If there is no previous [Delta], this value will be [Int.MAX_VALUE].
   */
  val distanceFromPrevious: Int = Int.MAX_VALUE,

  /**
   * The distance to the next [Delta] on the same line, following the same logic as
   * [distanceFromPrevious].
   */
  val distanceToNext: Int = Int.MAX_VALUE,

  /** Convenience flag indicating if the [Delta] is at the start (leading) edge of the line. */
  val isAtStartOfLine: Boolean = false,

  /** Convenience flag indicating if the [Delta] is at the trailing (ending) edge of the line. */
  val isAtEndOfLine: Boolean = false,

  /** Convenience flag indicate if the [Delta] is a "pure" addition to the line. */
  val isPureAddition: Boolean = false,

  /** Convenience flag indicating if the [Delta] is a "pure" deletion from the line. */
  val isPureDeletion: Boolean = false,
) {
  companion object {
    /**
     * Convert a [LineEdit] into multiple [DeltaWithMetadata], one for each [Delta] within the
     * original [LineEdit].
     */
    fun computeFor(lineEdit: LineEdit): List<DeltaWithMetadata> {
      // Every entry keeps its LineEdit's line number, so several entries can share one line; Add
      // and Delete become one delta covering the whole line.
      return when (val action = lineEdit.action) {
        // Whole-line additions and deletions are a single Delta spanning the entire line.
        is LineAction.Add -> listOf(
          DeltaWithMetadata(
            lineNumber = lineEdit.line,
            delta = Delta(offset = 0, before = "", after = action.after),
            isAtStartOfLine = true,
            isAtEndOfLine = true,
            isPureAddition = true,
          )
        )
        is LineAction.Delete -> listOf(
          DeltaWithMetadata(
            lineNumber = lineEdit.line,
            delta = Delta(offset = 0, before = action.before, after = ""),
            isAtStartOfLine = true,
            isAtEndOfLine = true,
            isPureDeletion = true,
          )
        )
        // Compute the distances between each Delta and the previous and next Deltas on the same
        // line, if they exist.
        is LineAction.Edit -> action.deltas.mapIndexed { index, delta ->
          DeltaWithMetadata(
            lineNumber = lineEdit.line,
            delta = delta,
            distanceFromPrevious = distance(action.deltas.getOrNull(index - 1), delta),
            distanceToNext = distance(delta, action.deltas.getOrNull(index + 1)),
            isAtStartOfLine = delta.offset == 0,
            isAtEndOfLine = delta.offset + delta.before.length == action.before.length,
            isPureAddition = delta.before.isEmpty(),
            isPureDeletion = delta.after.isEmpty(),
          )
        }
      }
    }

    /**
     * Compute the distance between the two [Delta]s, defined as the (possibly 0) number of
     * characters between the end of [first]'s [before] and the start of [second].
     *
     * If either input is `null`, this function behaves as follows:
     * 1. If the opposite input is also null, throw an [IllegalArgumentException]
     * 2. If the opposite input is non-null, return [Int.MAX_VALUE].
     *
     * The rationale for this behavior is based on the actual use of this function above. When no
     * distance value can be computed, the actual value is irrelevant, since there isn't a previous
     * [Delta] (or next [Delta]) to be grouped with, which is the intended (default) outcome.
     */
    private fun distance(first: Delta?, second: Delta?): Int {
      // computeFor always passes the current delta on one side, so this throw is only reached by
      // other callers.
      if (first == null && second == null) {
        throw IllegalArgumentException("At least one delta must be non-null!")
      }

      // A missing neighbour gives Int.MAX_VALUE, so any distance threshold sees it as too far
      // away.
      if (first == null || second == null) {
        // See above docs for why Int.MAX_VALUE is used in this case.
        return Int.MAX_VALUE
      }

      // Gap between the end of first.before and the start of second, assuming both offsets index
      // the same line. Example: first offset 2 with before "ab" ends at 4; second offset 7 gives 7
      // - 2 - 2 = 3. Touching deltas give 0.
      return second.offset - first.offset - first.before.length
    }
  }
}
