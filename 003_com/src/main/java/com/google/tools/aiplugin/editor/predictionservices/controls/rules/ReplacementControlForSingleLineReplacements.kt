package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.PrefixAddition
import com.google.tools.aiplugin.editor.prediction.grouping.PrefixRemoval
import com.google.tools.aiplugin.editor.prediction.grouping.SuffixAddition
import com.google.tools.aiplugin.editor.prediction.grouping.SuffixRemoval
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Creates a replacement control within its line for each chunk of a change that adds or removes
 * text at the start or end of lines, when no chunk spans or adds a line break.
 */
internal object ReplacementControlForSingleLineReplacements :
  CreateControlRule(setOf(PrefixAddition, PrefixRemoval, SuffixAddition, SuffixRemoval)) {
  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    val chunks = anchoredGroupedChange.anchoredDiffChunks
    if (chunks.any { it.originalBoundaryLines().let { lines -> lines.first != lines.last } || it.newContent.contains('\n') }) {
      return emptyList()
    }
    return chunks.map { ControlWithChunks(controlFactory.createReplacementWithinSingleLine(it, editor), listOf(it)) }
  }
}
