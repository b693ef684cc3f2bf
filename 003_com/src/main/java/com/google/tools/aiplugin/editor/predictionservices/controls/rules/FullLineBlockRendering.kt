/*
 * Fallback rule for pure-addition, pure-deletion or ungrouped changes. It merges all diff chunks
 * of the change into one bounding chunk, so the result always holds exactly one block replacement
 * control covering that single chunk.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.NoGrouping
import com.google.tools.aiplugin.editor.prediction.grouping.PureAdditionLine
import com.google.tools.aiplugin.editor.prediction.grouping.PureDeletionLine
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Default control creation rule, if no other rules match, we just use block rendering. */
internal object FullLineBlockRendering :
  CreateControlRule(setOf(PureAdditionLine, PureDeletionLine, NoGrouping)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    // When createBoundingChunk returns null, this throws IllegalArgumentException instead of
    // returning an empty list. The error therefore propagates out of ControlCreator rather than
    // falling back to per-chunk controls.
    val boundingChunk =
      AnchoredDiffChunk.createBoundingChunk(anchoredGroupedChange.anchoredDiffChunks)
        ?: throw IllegalArgumentException("Could not combine chunks from AnchoredGroupedChange!")
    return listOf(
      ControlWithChunks(
        controlFactory.createBlockReplacement(boundingChunk, editor),
        listOf(boundingChunk)
      )
    )
  }
}
