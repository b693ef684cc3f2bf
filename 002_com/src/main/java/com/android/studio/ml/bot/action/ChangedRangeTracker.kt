package com.android.studio.ml.bot.action

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

/** Keeps, for each change of the document it listens to, a marker of the new text that follows later edits. */
class ChangedRangeTracker : DocumentListener {
  private val ranges = mutableListOf<RangeMarker>()

  override fun documentChanged(event: DocumentEvent) {
    ranges += event.document.createRangeMarker(event.offset, event.offset + event.newLength)
  }

  fun getChangedRanges(): List<RangeMarker> = ranges
}
