package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import java.awt.Rectangle
import java.util.EventListener

/** A suggestion shown in [editor] over [rangeMarkers], which the user accepts or rejects. */
interface EditorSuggestionControl : Disposable {
  val editor: Editor
  val rangeMarkers: List<RangeMarker>
  val hintText: String?
  val descriptionText: String?
  val logicalPosition: LogicalPosition

  /** Shows the control; false when it could not be shown. */
  fun show(): Boolean

  fun isVisible(): Boolean

  fun accept()

  fun reject()

  /** Adds [listener], removed again when [disposable] is disposed. */
  fun addListener(listener: Listener, disposable: Disposable? = null)

  fun removeListener(listener: Listener)

  /** Told when the control is accepted or rejected. */
  interface Listener : EventListener {
    fun onAccept()

    fun onReject()
  }
}

/** The one editor all these controls are in. */
internal fun List<EditorSuggestionControl>.uniqueEditor(): Editor = map { it.editor }.distinct().single()

/** The area of [editor] in view, against which controls test whether they are visible. */
internal fun visibleAreaWithoutStickyLines(editor: Editor): Rectangle = editor.scrollingModel.visibleArea
