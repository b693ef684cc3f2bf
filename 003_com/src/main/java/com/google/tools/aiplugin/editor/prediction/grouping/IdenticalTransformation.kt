package com.google.tools.aiplugin.editor.prediction.grouping

import com.google.tools.aiplugin.editor.prediction.grouping.transformation.TransformationSearcher

/**
 * Group together two or more adjacent edits who all have the same transformation from their before
 * to after string.
 *
 * For example, if the first edit removes a suffix from the before text, and the second does the
 * same for the next line, then it's likely that the third edit will follow the pattern.
 **/
object IdenticalTransformation : GroupingJustificationBase() {
  /**
   * Maximum number of transformation paths between the candidate edit and the target.
   */
  private const val MAX_PATHS = 10

  /**
   * Maximum number of transformations (edges in the graph of transformations) to consider.
   */
  private const val MAX_COST = 5

  override fun tryGroup(deltas: List<DeltaWithMetadata>, startIndex: Int): GroupedChange? {
    // A group needs a pair, so the last index cannot start one.
    if (startIndex >= deltas.size - 1) return null

    val anchor = deltas[startIndex]
    val first = deltas[startIndex + 1]

    // Candidate paths come only from the first pair; later deltas can only narrow this set, never
    // add to it.
    var paths = TransformationSearcher(
      listOf(anchor.delta.before, first.delta.before),
      listOf(anchor.delta.after, first.delta.after),
    ).findShortestPaths(MAX_PATHS, MAX_COST)

    if (paths.isEmpty()) return null

    val deltasInGroup = mutableListOf<DeltaWithMetadata>()
    // Deltas are scanned pairwise from startIndex, so the group stays contiguous and stops at the
    // first pair that fails.
    for (index in startIndex until deltas.size - 1) {
      val current = deltas[index]
      val next = deltas[index + 1]

      if (!meetsLineRequirements(anchor, current, next)) break

      // Keep only paths that still turn this delta's before text into its after text.
      paths = paths.filter { path ->
        next.delta.after == path.transform(next.delta.before)
      }
      if (paths.isEmpty()) break

      // current is added only on the first pass; after that it is the previous next, which is
      // already in the group.
      if (deltasInGroup.isEmpty()) {
        deltasInGroup.add(current)
      }
      deltasInGroup.add(next)
    }

    return when {
      // Fewer than 2 means the first pair already failed the line span or the path filter.
      deltasInGroup.size < 2 -> null
      else -> GroupedChange.MultiDeltaGroup(deltasInGroup, justification = this)
    }
  }

  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean = areWithinLineSpan(first, next, MAX_LINE_SPAN)
}
