package com.android.studio.ml.completion.metrics

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

/**
 * [CaretListener] that removes itself when the caret position is outside the given range.
 */
internal class InlineCompletionCaretListener(
  // The range of the inserted completion text
  private val insertedRange: RangeMarker,
  private val onMoveOutOfRange: () -> Unit
) : CaretListener {
  override fun caretPositionChanged(event: CaretEvent) {
    // Converted to a document offset so it can be compared with the marker's offsets, which follow
    // later edits.
    val caretOffset = event.editor.logicalPositionToOffset(event.newPosition)
    val rangeBegin = insertedRange.startOffset
    val rangeEnd = insertedRange.endOffset
    // Both ends are inclusive, so a caret just after the inserted text still counts as inside.
    if (caretOffset in rangeBegin..rangeEnd) return // The cursor is inside the range.
    // Remove this listener when the cursor moves outside the inlined completion.
    event.editor.caretModel.removeCaretListener(this)
    // Notify the caller that the cursor has left the range.
    onMoveOutOfRange()
  }
}
