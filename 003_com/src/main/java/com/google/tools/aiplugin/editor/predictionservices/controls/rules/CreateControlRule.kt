package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.GroupingJustification
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.VisibleForTesting

/**
 * Represents an editor control creation rule. Given an AnchoredGroupedChange, produces a list of
 * controls, each with the diff chunks it covers.
 *
 * [create] dispatches to [doCreate] when the change's justification is in
 * [supportedJustifications], and returns an empty list otherwise.
 */
internal sealed class CreateControlRule(
  @VisibleForTesting val supportedJustifications: Set<GroupingJustification>
) {
  /**
   * Attempts to create control(s) from the given change.
   *
   * @returns List of control and the associated anchored change. May be empty if this rule should
   *   not create control(s) for the given change.
   */
  fun create(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> =
    if (anchoredGroupedChange.justification in supportedJustifications) {
      // doCreate is only reached with a supported justification, so implementations need not check
      // it again.
      doCreate(anchoredGroupedChange, editor, project, controlFactory, aggregationPolicy)
    } else {
      // An empty list tells the caller to try the next rule, not that the change needs no control.
      emptyList()
    }

  /**
   * Creates the appropriate control(s) given an existing change.
   *
   * @returns List of controls with their associated diff chunks. May be empty if the rule should
   *   not create control(s) for the given change
   */
  protected abstract fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks>

  companion object {
    // Order matters: ControlCreator takes the first rule that returns controls.
    // PopoutForSmallSingleLineChanges also accepts NoGrouping, so moving FullLineBlockRendering
    // ahead of it would send every NoGrouping change to block rendering and the popout would never
    // be used.
    val PRIORITIZED_RULE_LIST: List<CreateControlRule> =
      listOf(
        ReplacementControlForSingleLineReplacements,
        ModificationGroupInlineRule,
        PopoutForSmallSingleLineChanges,
        DeletionControlForSingleLineDeletions,
        // Default rule:
        FullLineBlockRendering
      )
  }
}
