package com.google.tools.aiplugin.editor.prediction.grouping

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.editor.Document

/** A [GroupedChange] whose deltas are anchored in a document, one [AnchoredDiffChunk] per delta. */
data class AnchoredGroupedChange(
  val justification: GroupingJustification,
  val anchoredDiffChunks: List<AnchoredDiffChunk>,
)

/**
 * Anchors each change's deltas in [document], which holds the text the changes were computed from.
 * Line numbers are 1-based; a line past the document's last starts at its end.
 */
fun List<GroupedChange>.toAnchoredChanges(document: Document): List<AnchoredGroupedChange> = map { change ->
  AnchoredGroupedChange(change.justification, change.deltas.map {
    val line = it.lineNumber - 1
    val start = (if (line < document.lineCount) document.getLineStartOffset(line) else document.textLength) + it.delta.offset
    AnchoredDiffChunk(document.createRangeMarker(start, start + it.delta.before.length), it.delta.before, it.delta.after)
  })
}
