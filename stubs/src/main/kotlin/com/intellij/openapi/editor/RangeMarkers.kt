// Stand-in for the host's document range markers: a marker that follows its document's edits.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.UserDataHolderBase

/** The text from [start] to [end] of [doc], moved by each later edit; text inserted at either end stays outside. */
internal class DocumentRangeMarker(private val doc: Document, private var start: Int, private var end: Int) :
  UserDataHolderBase(), RangeMarker, DocumentListener {
  private var valid = true

  init { doc.addDocumentListener(this) }

  override fun documentChanged(event: DocumentEvent) {
    if (!valid) return
    val from = event.offset
    val to = from + event.oldLength
    // Offsets past the edit move with it; offsets inside replaced text go to the edit's start.
    fun move(o: Int, isStart: Boolean) = when {
      o > to || o == to && (from < to || isStart) -> o + event.newLength - event.oldLength
      o > from -> from
      else -> o
    }
    start = move(start, true)
    end = maxOf(start, move(end, false))
  }

  override fun getDocument() = doc
  override fun getStartOffset() = start
  override fun getEndOffset() = end
  override fun isValid() = valid
  override fun isGreedyToRight() = false
  override fun isGreedyToLeft() = false
  override fun dispose() { valid = false }
  override fun toString() = "RangeMarker[$start, $end]"
}
