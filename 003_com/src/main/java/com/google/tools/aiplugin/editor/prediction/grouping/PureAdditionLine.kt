package com.google.tools.aiplugin.editor.prediction.grouping

/**
 * Group pure, whole-line addition [Delta]s together seamlessly. These [Delta]s are special since
 * they both contain `offset == 0` and their [Delta.before] fields are empty (i.e. they are pure
 * additions to the document).
 */
object PureAdditionLine : IndividualDeltaJustification() {
  /**
   * An Edit delta that inserts into an empty line also meets all three flags, not only
   * LineAction.Add.
   */
  override fun isValid(delta: DeltaWithMetadata): Boolean =
    delta.isPureAddition && delta.isAtStartOfLine && delta.isAtEndOfLine

  /**
   * next must be on the same line as cur and within MAX_LINE_SPAN of the group's first delta.
   */
  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean = areWithinLineSpan(first, next, MAX_LINE_SPAN) && areOnSameLine(cur, next)
}
