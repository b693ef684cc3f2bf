package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** A project-level service responsible for handling the UI logic for rendering suggestions. */
interface EditorSuggestionControlFactory{
  /**
   * Create the [InlineReplacementSuggestionControl] for [AnchoredDiffChunk]
   */
  fun createInlineReplacement(chunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl?

  /**
   * Create the [InlineReplacementSuggestionControl] for [AnchoredDiffChunk] from display elements.
   */
  fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    snippets: List<CodeDisplaySnippet>
  ): EditorSuggestionControl?

  /**
   * Create the [BlockReplacementSuggestionControl] for [chunk]
   */
  fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl

  /**
   * Create the [BlockReplacementSuggestionControl] for [AnchoredDiffChunk] from display elements.
   */
  fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    rows: List<CodeDisplayRow>
  ): EditorSuggestionControl

  /**
   * Creates the [PopoutSuggestionControl] for the [AnchoredDiffChunk]
   */
  fun createPopoutReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl

  /**
   * Creates the [PopoutSuggestionControl] for the [AnchoredDiffChunk] from display elements.
   */
  fun createPopoutReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    rows: List<CodeDisplayRow>,
    displayOffsetSupplier: () -> Int,
  ): EditorSuggestionControl

  /**
   * Creates the [AggregateEditorSuggestionControl] for the list of [childSuggestions]
   */
  fun createAggregate(childSuggestions: List<EditorSuggestionControl>): EditorSuggestionControl

  /**
   * Creates the [DeletionWithinSingleLineControl] for [AnchoredDiffChunk]
   */
  fun createDeletionWithinSingleLine(chunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl

  /**
   * Creates the [ReplacementWithinSingleLineControl] for [AnchoredDiffChunk]
   */
  fun createReplacementWithinSingleLine(chunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl

  /**
   * project.service() looks up the implementation in the project's service container, so callers
   * in one project share a single instance; it throws if no implementation is registered. The
   * overloads without display elements build rows or snippets from the chunk themselves. Only
   * inline replacement may return null.
   */
  companion object {
    /** Get a project-level [EditorSuggestionControlFactory] instance. */
    fun getInstance(project: Project): EditorSuggestionControlFactory = project.service()
  }
}
