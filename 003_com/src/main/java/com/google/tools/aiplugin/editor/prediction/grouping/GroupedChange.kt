package com.google.tools.aiplugin.editor.prediction.grouping

/** A contiguous run of [deltas] that reads as one change, grouped by [justification]. */
sealed interface GroupedChange {
  val deltas: List<DeltaWithMetadata>
  val justification: GroupingJustification

  /** A [Delta] grouped with no other. */
  data class SingletonDeltaGroup(val delta: DeltaWithMetadata) : GroupedChange {
    override val deltas get() = listOf(delta)
    override val justification get() = NoGrouping
  }

  /** Two or more [Delta]s grouped by [justification]. */
  data class MultiDeltaGroup(
    override val deltas: List<DeltaWithMetadata>,
    override val justification: GroupingJustification,
  ) : GroupedChange
}
