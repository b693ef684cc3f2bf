/*
 * Builds an inline replacement for every chunk of an identical-substitution or
 * identical-transformation group and wraps them in one aggregate control covering the whole group.
 * The result is all-or-nothing: one control for the group, or an empty list so the next rule is
 * tried.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.IdenticalSubstitution
import com.google.tools.aiplugin.editor.prediction.grouping.IdenticalTransformation
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * Creates inline replacement controls, aggregated into one control, when the grouping rule is
 * [IdenticalSubstitution] or [IdenticalTransformation] and an inline control could be created for
 * every chunk.
 */
internal object ModificationGroupInlineRule :
  CreateControlRule(setOf(IdenticalSubstitution, IdenticalTransformation)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    val controls =
      anchoredGroupedChange.anchoredDiffChunks.mapNotNull {
        controlFactory.createInlineReplacement(it, editor)
      }

    // mapNotNull drops chunks whose inline replacement could not be made, so a size mismatch means
    // some chunk would stay uncovered. The controls already built are disposed, and the empty
    // result hands the change to the next rule. For example, 3 chunks with 2 controls means both
    // controls are disposed.
    if (controls.size != anchoredGroupedChange.anchoredDiffChunks.size) {
      controls.forEach { Disposer.dispose(it) }
      return emptyList()
    }

    return listOf(
      ControlWithChunks(
        controlFactory.createAggregate(controls),
        anchoredGroupedChange.anchoredDiffChunks
      )
    )
  }
}
