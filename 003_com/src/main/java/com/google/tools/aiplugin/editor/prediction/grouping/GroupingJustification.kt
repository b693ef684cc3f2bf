package com.google.tools.aiplugin.editor.prediction.grouping

/**
 * An object encapsulating the specific conditions needed to group a sequence of [Delta]s into a
 * single [GroupedChange].
 *
 * Conditions can be per-[Delta] and/or cross-[Delta], such as a cross-[Delta] similarity function.
 */
sealed interface GroupingJustification {
  /**
   * In the shown justifications this limit is checked between the group's first delta and each
   * candidate next delta.
   */
  companion object {
    /**
     * Maximum number of lines a grouped change is allowed to span.
     */
    const val MAX_LINE_SPAN = 10
  }

  /**
   * Try to create a [GroupedChange] starting from [startIndex] in the given [DeltaWithMetadata]
   * list, or null if this justification is not satisfiable for the inputs.
   *
   * If a non-null instance is returned, it will have at least 2 [Delta]s, i.e. it will be a
   * [GroupedChange.MultiDeltaGroup].
   */
  fun tryGroup(deltas: List<DeltaWithMetadata>, startIndex: Int = 0): GroupedChange?
}
