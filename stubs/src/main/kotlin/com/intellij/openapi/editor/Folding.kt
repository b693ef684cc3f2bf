// Stand-in for the host's folding API: FoldingModel, FoldRegion, FoldingGroup, and the fold regions an editor keeps.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.util.TextRange

interface FoldingModel {
  fun runBatchFoldingOperation(operation: Runnable)
  fun removeFoldRegion(region: FoldRegion)
}

interface FoldRegion : RangeMarker {
  var isExpanded: Boolean
}

class FoldingGroup

/** The fold regions of one editor's [document]: regions may nest, but not overlap in part nor repeat a range. */
internal class DocumentFoldingModel(private val document: Document) : FoldingModelEx {
  private val regions = mutableListOf<FoldRegion>()

  private class Region(marker: RangeMarker, override var isExpanded: Boolean) : FoldRegion, RangeMarker by marker

  override fun runBatchFoldingOperation(operation: Runnable) = operation.run()

  override fun removeFoldRegion(region: FoldRegion) {
    if (regions.remove(region)) region.dispose()
  }

  override fun getRegionsOverlappingWith(startOffset: Int, endOffset: Int): List<FoldRegion> =
    regions.filter { it.startOffset < endOffset && startOffset < it.endOffset }

  override fun createFoldRegion(startOffset: Int, endOffset: Int, placeholder: String, group: FoldingGroup?, neverExpands: Boolean): FoldRegion? {
    val range = TextRange(startOffset, endOffset)
    if (range.isEmpty || regions.any { r ->
        val common = r.textRange.intersection(range)
        r.textRange == range || common != null && !common.isEmpty && common != range && common != r.textRange
      }) return null
    return Region(document.createRangeMarker(startOffset, endOffset), !neverExpands).also { regions += it }
  }
}
