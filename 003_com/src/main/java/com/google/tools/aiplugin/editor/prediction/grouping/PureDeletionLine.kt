/*
 * Groups deleted whole lines that follow one another without a gap, within the shared span limit.
 */
package com.google.tools.aiplugin.editor.prediction.grouping

/** Group whole-line deletions of consecutive lines. */
object PureDeletionLine : IndividualDeltaJustification() {
  override fun isValid(delta: DeltaWithMetadata): Boolean =
    delta.isPureDeletion && delta.isAtStartOfLine && delta.isAtEndOfLine

  override fun meetsLineRequirements(
    first: DeltaWithMetadata,
    cur: DeltaWithMetadata,
    next: DeltaWithMetadata,
  ): Boolean = areWithinLineSpan(first, next, MAX_LINE_SPAN) && next.lineNumber == cur.lineNumber + 1
}
