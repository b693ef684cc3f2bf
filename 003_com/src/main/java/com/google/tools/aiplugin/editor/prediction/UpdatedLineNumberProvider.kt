package com.google.tools.aiplugin.editor.prediction

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.BulkAwareDocumentListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.util.Disposer
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.util.concurrent.atomic.AtomicReference

class UpdatedLineNumberProvider(
  private val document: Document,
  parent: Disposable,
) : Disposable {

  /**
   * Sorted by line and non-overlapping; replaced whole on each change so read-locked readers never
   * see a half-built list.
   */
  private val ranges = AtomicReference<List<MappedLineRange>>()
  private var documentListener: DocumentListener? = null

  init {
    Disposer.register(parent, this)

    // Starts as the identity mapping over every current line.
    ranges.set(listOf(MappedLineRange(0 until document.lineCount, 0)))
    DocumentListener().also {
      document.addDocumentListener(it)
      this.documentListener = it
    }
  }

  /**
   * Gets a new line number range for the passed in line number range based on edits that have happened to the
   * [document].
   *
   * Returns null if the passed in [originalRange] cannot be mapped to the current document state.
   */
  @RequiresReadLock
  fun getNewLineNumberRange(originalRange: LineNumberRange): LineNumberRange? {
    return getNewLineNumberRange(originalRange.startLine, originalRange.lineCount)
  }

  /**
   * Gets a new line number range for the passed in line number range based on edits that have happened to the
   * [document].
   *
   * Returns null if the passed in ([originalStartLine], [originalLineCount]) cannot be mapped to the current
   * document state.
   */
  @RequiresReadLock
  fun getNewLineNumberRange(originalStartLine: Int, originalLineCount: Int): LineNumberRange? {
    // Lines inside an edited region belong to no range, so they map to null.
    val range = getRange(originalStartLine)
      ?: return null

    val lastOriginalLine = originalStartLine + originalLineCount - 1
    val originalLineRange = range.originalLineRange
    val first = originalLineRange.first;
    return if (lastOriginalLine > originalLineRange.last || first > lastOriginalLine) {
      null
    } else {
      LineNumberRange(originalStartLine + range.adjustment, originalLineCount)
    }
  }

  /**
   * Gets a new line number for the passed in line number based on edits that have happened to the [document].
   *
   * Returns null if the passed in [originalLineNumber] cannot be mapped to the current document state.
   */
  @RequiresReadLock
  fun getNewLineNumber(originalLineNumber: Int): Int? {
    val range = getRange(originalLineNumber)
      ?: return null

    return originalLineNumber + range.adjustment
  }

  @RequiresReadLock
  private fun getRange(originalLineNumber: Int): MappedLineRange? {
    application.assertReadAccessAllowed()

    return ranges.get().firstOrNull {
      originalLineNumber in it.originalLineRange
    }
  }

  override fun dispose() {
    removeListener()
  }

  @RequiresEdt
  private fun handleBulkUpdate() {
    removeListener()
    // Line tracking stops after a bulk update; every later lookup returns null.
    ranges.set(emptyList())
  }

  private fun removeListener() {
    documentListener?.let {
      document.removeDocumentListener(it)
      documentListener = null
    }
  }

  @RequiresEdt
  private fun handleBeforeChangeEvent(event: DocumentEvent) {
    // Runs before the change is applied, so offsets still resolve against the old text.
    val modifiedRange = modifiedLineRange(event)
    val adjustment = lineAdjustment(event)
    val localRanges = ranges.get()
    val updatedRanges = mutableListOf<MappedLineRange>()

    var i = 0

    // Collect all ranges before the modified range
    while (i < localRanges.size && localRanges[i].newLineRange.last < modifiedRange.first) {
      updatedRanges.add(localRanges[i])
      ++i
    }

    // Append all ranges intersecting with the modified range, splitting them by the range
    while (i < localRanges.size && intersects(localRanges[i].newLineRange, modifiedRange)) {
      updatedRanges.addAll(localRanges[i].split(modifiedRange, adjustment))
      ++i
    }

    // Append all remaining ranges after the modified range, adjusting them by the modification adjustment
    while (i < localRanges.size) {
      updatedRanges.add(localRanges[i].run {
        // Keeps the original lines and adds this edit's net line shift to the existing one.
        MappedLineRange(originalLineRange, adjustment + this.adjustment)
      })
      ++i
    }

    ranges.set(updatedRanges)
  }

  private fun modifiedLineRange(event: DocumentEvent): IntRange {
    val startLineNumber = event.document.getLineNumber(event.offset)
    // With oldLength 0 at a line start this lands on the previous line, giving an empty range, so
    // the insertion modifies no line and only shifts later ones.
    val endLineNumber = if (event.offset + event.oldLength == 0) -1 else event.document.getLineNumber(event.offset + event.oldLength - 1)
    return startLineNumber..endLineNumber
  }

  private fun lineAdjustment(event: DocumentEvent): Int {
    // Net lines added by the change; negative when lines are removed.
    val newLinesCount = event.newFragment.count { it == '\n' }
    val oldLinesCount = event.oldFragment.count { it == '\n' }
    return newLinesCount - oldLinesCount
  }

  /**
   * Maps a range of original document line numbers to their current line numbers.
   *
   * [originalLineRange] keeps the line numbers the text had before any edits, while [adjustment] is the number of
   * lines the range has been shifted by since then, so [newLineRange] holds its current line numbers.
   */
  private data class MappedLineRange(
    val originalLineRange: IntRange,
    val adjustment: Int,
  ) {
    val newLineRange = (originalLineRange.first + adjustment)..(originalLineRange.last + adjustment)

    fun split(modifiedLineRange: IntRange, modifiedAdjustment: Int): List<MappedLineRange> {
      // Converts the modified current lines back to original numbers. Example: original 0..9,
      // adjustment 2, modified 5..6 gives before 0..2 and after 5..9; original 3..4 are dropped.
      val beforeRange = originalLineRange.first..(modifiedLineRange.first - 1 - adjustment)
      val afterRange = (modifiedLineRange.last + 1 - adjustment)..originalLineRange.last
      return buildList {
        if (!beforeRange.isEmpty()) {
          add(MappedLineRange(beforeRange, adjustment))
        }
        if (!afterRange.isEmpty()) {
          add(MappedLineRange(afterRange, adjustment + modifiedAdjustment))
        }
      }
    }
  }

  private inner class DocumentListener : BulkAwareDocumentListener {
    override fun beforeDocumentChangeNonBulk(event: DocumentEvent) {
      application.assertIsDispatchThread()
      handleBeforeChangeEvent(event)
    }

    @Suppress("NOTHING_TO_OVERRIDE")
    override fun bulkUpdateStarting(document: Document) {
      application.assertIsDispatchThread()
      handleBulkUpdate()
    }
  }

  companion object {
    /**
     * Inclusive on both ends; an empty other range s..s-1 intersects only ranges holding both s-1
     * and s.
     */
    private fun intersects(thisRange: IntRange, other: IntRange) =
      thisRange.first <= other.last && thisRange.last >= other.first
  }
}
