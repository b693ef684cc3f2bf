/*
 * Makes a control only for an ungrouped change that has exactly one chunk, where that chunk
 * inserts nothing and its original text starts and ends on the same line; any other change yields
 * an empty list.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.NoGrouping
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Creates a deletion control for a single chunk that only deletes text within one line. */
internal object DeletionControlForSingleLineDeletions : CreateControlRule(setOf(NoGrouping)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    // singleOrNull gives null both when there are no chunks and when there are several.
    val chunk = anchoredGroupedChange.anchoredDiffChunks.singleOrNull() ?: return emptyList()
    val lines = chunk.originalBoundaryLines()
    // A deletion within one line has equal first and last boundary lines; a deletion across a line
    // break does not, so it is refused.
    if (chunk.newContent.isNotEmpty() || lines.first != lines.last) return emptyList()
    return listOf(ControlWithChunks(controlFactory.createDeletionWithinSingleLine(chunk, editor), listOf(chunk)))
  }
}
