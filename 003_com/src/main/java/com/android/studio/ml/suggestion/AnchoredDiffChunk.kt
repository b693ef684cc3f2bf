package com.android.studio.ml.suggestion

import com.intellij.openapi.editor.RangeMarker

/**
 * A diff chunk anchored in a document: [rangeMarker] covers [originalContent], which [newContent]
 * replaces. The marker follows later edits of the document.
 */
class AnchoredDiffChunk(val rangeMarker: RangeMarker, val originalContent: String, val newContent: String) {
  /** The document lines on which the original range starts and ends. */
  fun originalBoundaryLines(): IntRange =
    rangeMarker.document.let { it.getLineNumber(rangeMarker.startOffset)..it.getLineNumber(rangeMarker.endOffset) }

  companion object {
    /**
     * One chunk spanning all [chunks], whose new content is the spanned text with each chunk's new
     * content in place of its original. Chunks at the same offset keep their order. Null when
     * [chunks] is empty or two of them overlap.
     */
    fun createBoundingChunk(chunks: List<AnchoredDiffChunk>): AnchoredDiffChunk? {
      val sorted = chunks.sortedBy { it.rangeMarker.startOffset }
      val document = sorted.firstOrNull()?.rangeMarker?.document ?: return null
      val text = document.charsSequence
      val start = sorted.first().rangeMarker.startOffset
      val end = sorted.maxOf { it.rangeMarker.endOffset }
      var offset = start
      val newContent = buildString {
        for (chunk in sorted) {
          if (chunk.rangeMarker.startOffset < offset) return null
          append(text, offset, chunk.rangeMarker.startOffset).append(chunk.newContent)
          offset = chunk.rangeMarker.endOffset
        }
        append(text, offset, end)
      }
      return AnchoredDiffChunk(document.createRangeMarker(start, end), text.substring(start, end), newContent)
    }
  }
}
