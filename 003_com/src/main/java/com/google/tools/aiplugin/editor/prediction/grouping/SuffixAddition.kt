package com.google.tools.aiplugin.editor.prediction.grouping

/** Group [Delta]s of text added at the end of lines (not whole lines). */
object SuffixAddition : IndividualDeltaJustification() {
  override fun isValid(delta: DeltaWithMetadata): Boolean =
    delta.isPureAddition && delta.isAtEndOfLine && !delta.isAtStartOfLine

  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean = areWithinLineSpan(first, next, MAX_LINE_SPAN)
}
