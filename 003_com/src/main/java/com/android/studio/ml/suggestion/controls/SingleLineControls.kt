package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplaySnippet
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/**
 * A change within one line, shown after the text of [rangeMarker] as an inline component of its
 * [snippets] with a 'Tab' hint. Returns false from [show] where the editor has no inline components.
 */
internal class WithinSingleLineControl(
  project: Project,
  editor: Editor,
  rangeMarker: RangeMarker,
  private val snippets: List<CodeDisplaySnippet>,
) : EditorSuggestionControlBase(project, editor, listOf(rangeMarker)) {
  override fun show(): Boolean {
    val alignment = com.intellij.openapi.editor.ComponentInlayAlignmentCompat.INLINE_COMPONENT ?: return false
    val component = createNaturalSizeComposePanel { createDiffComponentContent(editor, true, snippets) }
    val inlay = editor.addComponentInlay(rangeMarkers.single().endOffset, InlayProperties(), component, alignment) ?: return false
    Disposer.register(this, inlay)
    return true
  }
}

/** Deletes the text of a range within one line: shows that text as removed. */
internal object DeletionWithinSingleLineControl {
  fun create(rangeMarker: RangeMarker, project: Project, editor: Editor): EditorSuggestionControl {
    val removed = rangeMarker.document.text.substring(rangeMarker.startOffset, rangeMarker.endOffset)
    return WithinSingleLineControl(project, editor, rangeMarker, listOf(CodeDisplaySnippet(removed, DiffStyle.Original)))
  }
}

/** Replaces the text of a range within one line: shows the new text, [newTextSnippets]. */
internal object ReplacementWithinSingleLineControl {
  fun create(rangeMarker: RangeMarker, project: Project, editor: Editor, newTextSnippets: List<CodeDisplaySnippet>): EditorSuggestionControl =
    WithinSingleLineControl(project, editor, rangeMarker, newTextSnippets)
}
