/*
 * Drives the suggestion diff path from end to end. An edit script from Differ is grouped, anchored
 * to the editor document and rendered as highlighted rows; then each chunk's range marker backs a
 * folding control, and the controls are combined under one aggregate whose listener records accept
 * and reject. A second test checks how createBoundingChunk merges anchored chunks. All work runs
 * inside withEditor, so folds and markers live only for the test body.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.viewmodel.CodeDisplayRow
import com.android.studio.ml.suggestion.controls.viewmodel.DiffStyle
import com.android.studio.ml.suggestion.controls.viewmodel.createHighlightedRowsForChunk
import com.android.studio.ml.suggestion.withEditor
import com.google.tools.aiplugin.editor.prediction.Differ
import com.google.tools.aiplugin.editor.prediction.grouping.toAnchoredChanges
import com.google.tools.aiplugin.editor.prediction.grouping.toGroupedChanges
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SuggestionControlsTest {
  private class FoldingControl(project: Project, editor: Editor, marker: RangeMarker) :
    EditorSuggestionControlBase(project, editor, listOf(marker)) {
    /**
     * show counts as successful only when doFold returns a region.
     */
    override fun show() = doFold() != null
  }

  /**
   * Flattens a row to one string, marking removed text as [-…] and inserted text as [+…], so whole
   * rows can be compared as plain text.
   */
  private fun CodeDisplayRow.text() = snippets.joinToString("") {
    when (it.diffStyle) { DiffStyle.None -> it.text; DiffStyle.Original -> "[-${it.text}]"; DiffStyle.New -> "[+${it.text}]" }
  }

  @Test
  fun `an edit script's chunks show as rows and fold under one aggregate control`() =
    withEditor("val a = getFoo()\nval b = getBar()\nc\nd\n") { project, editor ->
      val chunks = Differ.bestEditScript(editor.document.text, "val a = foo()\nval b = bar()\nc\nd\n")
        .toGroupedChanges().toAnchoredChanges(editor.document).single().anchoredDiffChunks
      // Each chunk yields an original row and then a new row. Only the differing prefix is marked:
      // "getF" becomes "f" while "oo()" stays unmarked.
      assertEquals(listOf(listOf("val a = [-getF]oo()", "val a = [+f]oo()"), listOf("val b = [-getB]ar()", "val b = [+b]ar()")),
        chunks.map { c -> createHighlightedRowsForChunk(c, project, editor.virtualFile!!).map { it.text() } })

      val children = chunks.map { FoldingControl(project, editor, it.rangeMarker) }
      val aggregate = AggregateEditorSuggestionControl(project, children)
      val events = mutableListOf<String>()
      aggregate.addListener(object : EditorSuggestionControl.Listener {
        override fun onAccept() { events += "accept" }
        override fun onReject() { events += "reject" }
      })
      assertEquals(true, aggregate.show())
      val folding = editor.foldingModel as FoldingModelEx
      assertEquals(listOf(TextRange(8, 12), TextRange(25, 29)), folding.getRegionsOverlappingWith(0, 40).filter { !it.isExpanded }.map { it.textRange })
      assertEquals(LogicalPosition(0, 8), aggregate.logicalPosition)
      assertEquals(true, aggregate.isVisible())
      assertEquals(false, FoldingControl(project, editor, editor.document.createRangeMarker(36, 37)).isVisible())
      children[1].accept()
      children[1].reject()
      aggregate.reject()
      // Three calls produce two events: the child's accept reaches the listener, and only one of
      // the two reject calls does.
      assertEquals(listOf("accept", "reject"), events)
      Disposer.dispose(aggregate)
      // Disposing the aggregate removes every fold its children added, leaving no regions at all
      // in 0..40.
      assertEquals(emptyList<Any>(), folding.getRegionsOverlappingWith(0, 40))
    }

  @Test
  fun `bounding chunks keep additions in order and refuse overlaps`() =
    withEditor("a") { project, editor ->
      val document = editor.document
      // Turning "a" into "a\nb" adds text after the existing line; the anchored chunks of all
      // groups are flattened into one list before bounding.
      val chunks = Differ.bestEditScript("a", "a\nb").toGroupedChanges().toAnchoredChanges(document).flatMap { it.anchoredDiffChunks }
      val bounding = AnchoredDiffChunk.createBoundingChunk(chunks)!!
      // The bounding chunk spans the original 0..1 and carries the full new text, so the added
      // line stays after "a".
      assertEquals(TextRange(0, 1) to "a\nb", bounding.rangeMarker.textRange to bounding.newContent)
      // Chunks that overlap on the same span 0..1 make createBoundingChunk return null instead of
      // a merged chunk.
      assertNull(AnchoredDiffChunk.createBoundingChunk(listOf(AnchoredDiffChunk(document.createRangeMarker(0, 1), "a", ""), bounding,
        AnchoredDiffChunk(document.createRangeMarker(0, 1), "a", "x"))))
    }
}
