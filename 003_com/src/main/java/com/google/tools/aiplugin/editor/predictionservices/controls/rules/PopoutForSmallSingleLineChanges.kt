package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedSnippetsForSingleLineChunk
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.NoGrouping
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator.AggregationPolicy
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Handles single-line modifications smaller than [SMALL_CHANGE_CHAR_LIMIT]. */
internal object PopoutForSmallSingleLineChanges : CreateControlRule(setOf(NoGrouping)) {
  // Combined length of original and new content above which a single-line modification is no
  // longer considered 'small'.
  const val SMALL_CHANGE_CHAR_LIMIT = 40

  override fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    // Zero or several chunks return empty so the next rule can try.
    val chunk =
      anchoredGroupedChange.anchoredDiffChunks.singleOrNull()
        ?: return emptyList() // Only single-chunk changes are handled.

    val lines = chunk.originalBoundaryLines()
    // Single-line only: the original range must start and end on the same line, and the new text
    // must not add a line break.
    if (lines.first != lines.last || chunk.newContent.contains('\n')) {
      // This is a multiline change, as either the replaced range overlaps with multiple lines, or
      // the new code contains a new line.
      return emptyList()
    }

    // Only NoGrouping changes reach this rule, i.e. one line replaced with a different line. The
    // user is either making a small change to a line (the focus of this rule), or making a large
    // change to a line.
    if (chunk.newContent.length == 0) return emptyList() // Pure deletions are not handled here.
    // The limit is inclusive. For example, "foo" to "fooBar" is 3 + 6 = 9 and gets a popout, while
    // 25 + 20 = 45 is rejected.
    if (chunk.originalContent.length + chunk.newContent.length > SMALL_CHANGE_CHAR_LIMIT) {
      // Code is longer than the limit, assume this is a major modification and not a small
      // change.
      return emptyList()
    }

    // Considered a "small" change, popout control for entire change:
    return createForChunk(chunk, editor, project, controlFactory)
  }

  // Creates a PopOutControl for the entire chunk.
  private fun createForChunk(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    project: Project,
    controlFactory: EditorSuggestionControlFactory
  ): List<ControlWithChunks> {
    // Resolving the file may throw when the editor has no backing file.
    val highlightedText =
      createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile())
    // The popout is anchored at the end of the replaced range, read from the range marker on each
    // use.
    val popoutControl =
      controlFactory.createPopoutReplacement(
        chunk,
        editor,
        rows = listOf(CodeDisplayRow(highlightedText)),
        displayOffsetSupplier = {
          // we need to make a lambda here because rangeMarker changes as a user modifies the
          // underlying document.
          chunk.rangeMarker.textRange.endOffset
        }
      )

    // Covers exactly the one chunk.
    return listOf(ControlWithChunks(popoutControl, listOf(chunk)))
  }
}
