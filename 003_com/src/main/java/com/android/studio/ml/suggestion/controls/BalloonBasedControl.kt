/*
 * Shows a suggestion in a balloon below the editor that exists only while the tracked range is
 * visible. show registers a visible-area listener bound to this control's lifetime, then runs an
 * immediate check. On each scroll, the check creates or disposes the balloon as visibility
 * changes. Subclasses supply the content, the position and optional builder settings, and a
 * tracker recomputes the location whenever the content is resized.
 */
package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.PositionTracker
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent

sealed class BalloonBasedControl(
  project: Project,
  editor: Editor,
  rangeMarkers: List<RangeMarker>,
) : EditorSuggestionControlBase(project, editor, rangeMarkers) {

  /**
   * Set when a balloon is created and cleared when it is disposed, so a null value lets the next
   * visible update create a new one.
   */
  private var balloon: Balloon? = null

  private val balloonPosition = Balloon.Position.below

  final override fun show(): Boolean {
    editor.scrollingModel.addVisibleAreaListener({ updateBalloonShown() }, this)

    updateBalloonShown()

    return true
  }

  @RequiresEdt
  private fun updateBalloonShown() {
    val isRangeVisible = isVisible()
    val localBalloon = balloon

    if (isRangeVisible && localBalloon == null) {
      val content = createBalloonContent()
      val tracker = BalloonPositionTracker(content)

      val balloon = createBalloon(content)
      // Making the balloon a child of this control closes any open balloon when the control is
      // disposed.
      Disposer.register(this, balloon)

      balloon.show(tracker, balloonPosition)

      this.balloon = balloon
    } else if (!isRangeVisible && localBalloon != null) {
      Disposer.dispose(localBalloon)
      balloon = null
    }
  }

  private fun createBalloon(content: JComponent): Balloon {
    // Clicks, keys, frame resizes and actions do not hide the balloon, and it appears without
    // animation; a subclass configure runs after these defaults.
    val builder =
      JBPopupFactory.getInstance()
        .createBalloonBuilder(content)
        .setHideOnKeyOutside(false)
        .setHideOnClickOutside(false)
        .setHideOnFrameResize(false)
        .setHideOnAction(false)
        .setAnimationCycle(0)
    return builder.configure().createBalloon()
  }

  protected abstract fun createBalloonContent(): JComponent

  protected open fun BalloonBuilder.configure(): BalloonBuilder = this

  protected abstract fun calculateBalloonPosition(content: JComponent): RelativePoint

  private inner class BalloonPositionTracker(private val content: JComponent) :
    PositionTracker<Balloon>(editor.contentComponent) {

    init {
      // Reposition the balloon whenever its content changes size.
      content.addComponentListener(
        object : ComponentAdapter() {
          override fun componentResized(e: ComponentEvent) {
            revalidate()
          }
        }
      )
    }

    override fun recalculateLocation(balloon: Balloon): RelativePoint =
      calculateBalloonPosition(content)
  }
}
