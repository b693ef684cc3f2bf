package com.google.tools.aiplugin.editor.prediction.grouping

/**
 * A justification that holds for each [Delta] on its own: a group is a run of valid deltas, each
 * meeting the line requirements.
 */
abstract class IndividualDeltaJustification : GroupingJustificationBase() {
  abstract fun isValid(delta: DeltaWithMetadata): Boolean

  override fun tryGroup(deltas: List<DeltaWithMetadata>, startIndex: Int): GroupedChange? =
    if (deltas.getOrNull(startIndex)?.let(::isValid) != true) null
    else groupWhile(deltas, startIndex) { first, cur, next -> isValid(next) && meetsLineRequirements(first, cur, next) }
}
