package com.google.tools.aiplugin.editor.prediction.grouping

/** The justification of a [GroupedChange.SingletonDeltaGroup]; it groups nothing itself. */
object NoGrouping : GroupingJustification {
  override fun tryGroup(deltas: List<DeltaWithMetadata>, startIndex: Int): GroupedChange? = null
}
