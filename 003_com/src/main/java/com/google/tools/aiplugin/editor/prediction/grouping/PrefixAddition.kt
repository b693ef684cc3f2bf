package com.google.tools.aiplugin.editor.prediction.grouping

/** Group [Delta]s of text added at the start of lines (not whole lines). */
object PrefixAddition : IndividualDeltaJustification() {
  override fun isValid(delta: DeltaWithMetadata): Boolean =
    delta.isPureAddition && delta.isAtStartOfLine && !delta.isAtEndOfLine

  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean = areWithinLineSpan(first, next, MAX_LINE_SPAN)
}
