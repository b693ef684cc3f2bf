/*
 * Builds suggestion controls for a project from AnchoredDiffChunk instances. Each overload that
 * takes only a chunk and an editor first derives display elements from the chunk, the project and
 * the editor's file, then delegates to the overload that takes those elements, and that overload
 * builds the concrete control. The single-line replacement path computes snippets and keeps only
 * the new-text ones, while the aggregate path just wraps controls that already exist. Every path
 * that highlights code resolves the file through safeVirtualFile, which throws when the editor has
 * no file behind it.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsForChunk
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedSnippetsForSingleLineChunk
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Implementation of [EditorSuggestionControlFactory]. */
internal class EditorSuggestionControlFactoryImpl private constructor(private val project: Project) :
  EditorSuggestionControlFactory {

  /**
   * Create the [InlineReplacementSuggestionControl] for [AnchoredDiffChunk]
   */
  override fun createInlineReplacement(chunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl? {
    // Inline replacement handles only single-line text, so neither side of the chunk may contain a
    // newline; otherwise require throws IllegalArgumentException before any highlighting work
    // starts.
    require(!chunk.originalContent.contains('\n'))
    require(!chunk.newContent.contains('\n'))

    // Whatever the snippet overload returns is passed through, including null.
    return createInlineReplacement(
      chunk,
      editor,
      createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile())
    )
  }

  /**
   * Create the [InlineReplacementSuggestionControl] for [AnchoredDiffChunk] from display elements.
   */
  override fun createInlineReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    snippets: List<CodeDisplaySnippet>
  ): EditorSuggestionControl? {
    return InlineReplacementSuggestionControl.create(
      snippets,
      chunk,
      project,
      editor
    )
  }

  /**
   * Create the [BlockReplacementSuggestionControl] for a [chunk]
   */
  override fun createBlockReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl {
    // Rows come from the whole chunk rather than from single-line snippets, so this path has no
    // newline restriction.
    return createBlockReplacement(
      chunk,
      editor,
      createHighlightedRowsForChunk(chunk, project, editor.safeVirtualFile()),
    )
  }

  /**
   * Create the [BlockReplacementSuggestionControl] for [AnchoredDiffChunk] from display elements.
   */
  override fun createBlockReplacement(
    chunk: AnchoredDiffChunk, editor: Editor, rows: List<CodeDisplayRow>
  ): EditorSuggestionControl {
    return BlockReplacementSuggestionControl.create(
      rows,
      chunk,
      project,
      editor,
      true
    )
  }

  /**
   * Creates the [PopoutSuggestionControl] for the [AnchoredDiffChunk]
   */
  override fun createPopoutReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
  ): EditorSuggestionControl {
    // The lambda reads the range marker's end offset each time it is called, so the offset follows
    // document edits instead of being fixed when the control is created.
    return createPopoutReplacement(
      chunk,
      editor,
      createHighlightedRowsForChunk(chunk, project, editor.safeVirtualFile()),
      { chunk.rangeMarker.textRange.endOffset },
    )
  }

  /**
   * Creates the [PopoutSuggestionControl] for the [AnchoredDiffChunk] from display elements.
   */
  override fun createPopoutReplacement(
    chunk: AnchoredDiffChunk,
    editor: Editor,
    rows: List<CodeDisplayRow>,
    displayOffsetSupplier: () -> Int,
  ): EditorSuggestionControl {
    // The control receives the chunk as a one-element list.
    return PopoutSuggestionControl(
      PopoutSuggestionControl.ViewModel(
        rows,
        displayOffsetSupplier,
      ),
      project,
      editor,
      listOf(chunk),
    )
  }

  /**
   * Creates the [AggregateEditorSuggestionControl] for the list of [childSuggestions]
   */
  override fun createAggregate(childSuggestions: List<EditorSuggestionControl>) : EditorSuggestionControl {
    return AggregateEditorSuggestionControl(project, childSuggestions)
  }

  /**
   * Creates the [DeletionWithinSingleLineControl] for [AnchoredDiffChunk]
   */
  override fun createDeletionWithinSingleLine(
    chunk: AnchoredDiffChunk, editor: Editor
  ): EditorSuggestionControl {
    // Only the chunk's range marker is passed, since a deletion needs no snippets of new text.
    return DeletionWithinSingleLineControl.create(
      chunk.rangeMarker,
      project,
      editor
    )
  }


  /**
   * Creates the [ReplacementWithinSingleLineControl] for [AnchoredDiffChunk]
   */
  override fun createReplacementWithinSingleLine(
    chunk: AnchoredDiffChunk,
    editor: Editor
  ): EditorSuggestionControl {
    val snippets = createHighlightedSnippetsForSingleLineChunk(chunk, project, editor.safeVirtualFile())
    // Only snippets styled as DiffStyle.New are passed on, so every other styled piece of the line
    // is dropped before the control is built.
    val newTextSnippets = snippets.filter { it.diffStyle == DiffStyle.New }
    return ReplacementWithinSingleLineControl.create(
      chunk.rangeMarker,
      project,
      editor,
      newTextSnippets,
    )
  }

  private fun Editor.safeVirtualFile(): VirtualFile {
    // The editor's own virtual file is preferred, with the file that FileDocumentManager maps to
    // the editor's document as a fallback; if both are null, requireNotNull throws
    // IllegalArgumentException, so the highlighting functions never receive null.
    return requireNotNull(this.virtualFile ?: FileDocumentManager.getInstance().getFile(this.document))
  }
}
