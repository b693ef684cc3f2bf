package com.google.tools.aiplugin.editor.prediction.grouping

/** The line checks shared by the justifications, and grouping of a contiguous run. */
abstract class GroupingJustificationBase : GroupingJustification {
  companion object {
    const val MAX_LINE_SPAN = GroupingJustification.MAX_LINE_SPAN
  }

  /** Whether [next] may join the group that starts at [first] and so far ends at [cur]. */
  protected abstract fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean

  /** Whether the lines from [first] to [next], both included, are at most [span] lines. */
  protected fun areWithinLineSpan(first: DeltaWithMetadata, next: DeltaWithMetadata, span: Int) =
    next.lineNumber - first.lineNumber < span

  protected fun areOnSameLine(cur: DeltaWithMetadata, next: DeltaWithMetadata) =
    cur.lineNumber == next.lineNumber

  /**
   * Groups the run from [startIndex] for as long as [joins] (first, cur, next) holds, or null when
   * fewer than 2 deltas join.
   */
  protected fun groupWhile(
    deltas: List<DeltaWithMetadata>,
    startIndex: Int,
    joins: (DeltaWithMetadata, DeltaWithMetadata, DeltaWithMetadata) -> Boolean,
  ): GroupedChange? {
    val first = deltas.getOrNull(startIndex) ?: return null
    var end = startIndex + 1
    while (end < deltas.size && joins(first, deltas[end - 1], deltas[end])) end++
    return if (end - startIndex < 2) null
    else GroupedChange.MultiDeltaGroup(deltas.subList(startIndex, end).toList(), justification = this)
  }
}
