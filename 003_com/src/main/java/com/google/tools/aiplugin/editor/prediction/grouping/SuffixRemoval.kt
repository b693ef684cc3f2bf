package com.google.tools.aiplugin.editor.prediction.grouping

/** Group [Delta]s of text removed from the end of lines (not whole lines). */
object SuffixRemoval : IndividualDeltaJustification() {
  override fun isValid(delta: DeltaWithMetadata): Boolean =
    delta.isPureDeletion && delta.isAtEndOfLine && !delta.isAtStartOfLine

  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean = areWithinLineSpan(first, next, MAX_LINE_SPAN)
}
