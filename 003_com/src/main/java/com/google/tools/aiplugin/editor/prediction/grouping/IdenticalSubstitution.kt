package com.google.tools.aiplugin.editor.prediction.grouping

/** Group adjacent [Delta]s that all make the same change: equal before and equal after text. */
object IdenticalSubstitution : GroupingJustificationBase() {
  override fun tryGroup(deltas: List<DeltaWithMetadata>, startIndex: Int): GroupedChange? =
    groupWhile(deltas, startIndex) { first, cur, next ->
      next.delta.before == first.delta.before && next.delta.after == first.delta.after &&
        meetsLineRequirements(first, cur, next)
    }

  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean = areWithinLineSpan(first, next, MAX_LINE_SPAN)
}
