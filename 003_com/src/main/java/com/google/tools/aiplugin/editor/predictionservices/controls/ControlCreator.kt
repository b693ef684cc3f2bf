/*
 * Turns an edit script into editor suggestion controls for one project.
 * createControlsFromEditScript groups the script's changes and anchors each group to the editor's
 * document. For each group, createForGroupedChange tries the prioritized rules in order and keeps
 * the first non-empty result. If every rule returns nothing, each diff chunk gets its own block
 * replacement control.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.EditScript
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.toAnchoredChanges
import com.google.tools.aiplugin.editor.prediction.grouping.toGroupedChanges
import com.google.tools.aiplugin.editor.predictionservices.controls.rules.CreateControlRule
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ControlCreator(private val project: Project) {
  /**
   * Passed through createForGroupedChange to each rule's create unchanged; ControlCreator itself
   * never branches on it.
   */
  enum class AggregationPolicy {
    NO_AGGREGATION, // Create an editor control for each diff chunk.
    FIRST_CONTROL_SEPARATE,
    /**
     * Attempts to aggregate as many diff chunks as possible into the minimum number of aggregate
     * controls.
     */
    MAXIMAL_AGGREGATION
  }

  fun createControlsFromEditScript(
    editScript: EditScript,
    editor: Editor,
    aggregationPolicy: AggregationPolicy = AggregationPolicy.NO_AGGREGATION
  ): List<ControlWithChunks> {
    val controlFactory = EditorSuggestionControlFactory.getInstance(project)
    val document = editor.document
    return editScript.toGroupedChanges()
      .toAnchoredChanges(document)
      .flatMap { createForGroupedChange(it, editor, controlFactory, aggregationPolicy) }
  }

  private fun createForGroupedChange(
    groupedChange: AnchoredGroupedChange,
    editor: Editor,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    // asSequence makes this lazy, so once one rule returns a non-empty list, later rules are never
    // called and build no controls that would go unused.
    return CreateControlRule.PRIORITIZED_RULE_LIST.asSequence()
      .map { it.create(groupedChange, editor, project, controlFactory, aggregationPolicy) }
      .firstOrNull { it.isNotEmpty() }
      ?: groupedChange.anchoredDiffChunks.map { // Default rule if none of the others apply.
        ControlWithChunks(controlFactory.createBlockReplacement(it, editor), listOf(it))
      }
  }

  companion object {
    /**
     * Returns the project-level service instance that the platform manages for this project.
     */
    fun getInstance(project: Project): ControlCreator = project.service<ControlCreator>()
  }
}
