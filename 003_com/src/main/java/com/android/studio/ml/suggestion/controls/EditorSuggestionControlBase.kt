package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Rectangle
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Represents a rendered control for an [AnchoredDiffChunk] instance. A control is typically backed
 * by a source [AnchoredDiffChunk] and manages the UI state and interactions for that chunk.
 *
 * In most cases, an [EditorSuggestionControlFactory], which is registered as a project-level
 * service, is the correct way to get an instance of an [EditorSuggestionControlBase].
 * Implementations of [EditorSuggestionControlBase] are responsible for handling the rendering and
 * interactivity of the suggestion.
 *
 * @param hintText Text to display as a hint for keyboard bindings for accepting or rejecting the
 *   suggestion. If null, a hint will not be displayed at all.
 * @param descriptionText Text which describes the suggestion. If null, a description will not be
 *   displayed at all.
 */
abstract class EditorSuggestionControlBase(
  protected val project: Project,
  override val editor: Editor,
  override val rangeMarkers: List<RangeMarker>,
  override val hintText: String? = null,
  override val descriptionText: String? = null,
) : UserDataHolderBase(), EditorSuggestionControl, Disposable.Default {
  /**
   * Shared by accept and reject and never reset, so only the first of the two calls notifies
   * listeners; every later call does nothing.
   */
  private val resolved = AtomicBoolean()
  private val eventDispatcher =
    EventDispatcher.create(EditorSuggestionControl.Listener::class.java)

  /** Listener of the [EventDispatcher] of [EditorSuggestionControl.Listener]. */
  protected val listeners: EditorSuggestionControl.Listener
    get() = eventDispatcher.multicaster

  /**
   * Returns `true` if any range of the primary range markers is currently visible in the editor.
   */
  @RequiresEdt
  override fun isVisible(): Boolean = runReadAction {
    // Visibility is judged by vertical overlap only, so a marker scrolled out of view sideways
    // still counts as visible.
    val visibleArea = visibleAreaWithoutStickyLines(editor)
    rangeMarkers.any { visibleArea.contains(it) }
  }

  /**
   * Returns every marker range, including empty ones that are skipped for folding, or null as soon
   * as one range cannot be folded.
   */
  protected fun doFold(): List<TextRange>? {
    // Fold out the ranges of all the rangeMarkers
    val rangesToFold = rangeMarkers.map { it.textRange }

    for (range in rangesToFold) {
      if (range.isEmpty) continue

      val folder = CodeFolder.create(project, editor, range)
        // If the range cannot be folded, bail out with a null. The responsibility is on the caller
        // to dispose intermediate instances.
        ?: return null

      // Ties each folder's lifetime to this control, so folders created before a failed range are
      // disposed together with the control.
      Disposer.register(this, folder)
    }

    return rangesToFold
  }

  override fun addListener(listener: EditorSuggestionControl.Listener, parentDisposable: Disposable?) {
    // Without a parent the listener stays registered until removeListener is called.
    if (parentDisposable == null) {
      eventDispatcher.addListener(listener)
      return
    }

    eventDispatcher.addListener(listener, parentDisposable)
  }

  override fun removeListener(listener: EditorSuggestionControl.Listener) {
    eventDispatcher.removeListener(listener)
  }

  override fun accept() {
    // compareAndSet keeps this atomic across threads, so a racing reject cannot also notify
    // listeners.
    if (resolved.compareAndSet(false, true)) { listeners.onAccept() }
  }

  override fun reject() {
    if (resolved.compareAndSet(false, true)) { listeners.onReject() }
  }

  /**
   * Returns the logical position in the editor of the earliest start offset among [rangeMarkers].
   */
  override val logicalPosition: LogicalPosition
    get() = rangeMarkers.minOf { it.textRange.startOffset }
      .let { editor.offsetToLogicalPosition(it) }

  @RequiresEdt
  private fun Rectangle.contains(rangeMarker: RangeMarker): Boolean {
    // Overlap test on y coordinates. With y = 100 and height = 50, a marker whose start is at y
    // 140 and end at y 200 counts, but one ending at y 90 does not.
    return editor.offsetToXY(rangeMarker.endOffset).y >= y &&
           editor.offsetToXY(rangeMarker.startOffset).y <= y + height
  }
}
