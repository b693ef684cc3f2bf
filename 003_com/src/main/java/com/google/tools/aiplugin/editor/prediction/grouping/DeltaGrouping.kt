package com.google.tools.aiplugin.editor.prediction.grouping

import com.google.tools.aiplugin.editor.prediction.EditScript

/**
 * Creates a set of meaningful [GroupedChange]s from this [EditScript].
 *
 * The resulting list of [GroupedChange]s will consist of groups of multiple [Delta]s that appear
 * likely to be part of a single change, as well as single-delta groups for [Delta]s that likely
 * represent "miscellaneous" or unrelated changes.
 */
fun EditScript.toGroupedChanges(): List<GroupedChange> {
  val deltasWithMetadata = edits.flatMap { DeltaWithMetadata.computeFor(it) }
  if (deltasWithMetadata.isEmpty()) return listOf()

  val groups = mutableListOf<GroupedChange>()
  var index = 0
  while (index < deltasWithMetadata.size) {
    // Justifications are tried in list order, and the first one that groups at this index wins, so
    // reordering ALL_JUSTIFICATIONS changes the result.
    val group = ALL_JUSTIFICATIONS.firstNotNullOfOrNull { it.tryGroup(deltasWithMetadata, index) }
      ?: GroupedChange.SingletonDeltaGroup(deltasWithMetadata[index])
    groups.add(group)
    // Skip every delta the group took, since each group is a contiguous run starting at index.
    index += group.deltas.size
  }

  return groups
}

private val ALL_JUSTIFICATIONS: List<GroupingJustification> = listOf(
  PureAdditionLine,
  PureDeletionLine,
  PrefixAddition,
  PrefixRemoval,
  SuffixAddition,
  SuffixRemoval,
  IdenticalSubstitution,
  IdenticalTransformation,
)
