/*
 * Presents several suggestion controls in one editor as a single control, built from their shared
 * editor and combined range markers; each child's accept or reject is relayed to this control's
 * listeners.
 */
package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

/** An aggregate of multiple suggestion controls within the same editor. */
internal class AggregateEditorSuggestionControl(
  project: Project,
  private val childSuggestions: List<EditorSuggestionControl>,
) :
  EditorSuggestionControlBase(
    project,
    childSuggestions.uniqueEditor(),
    childSuggestions.flatMap { it.rangeMarkers },
  ) {

  private val childListener =
    object : EditorSuggestionControl.Listener {
      override fun onAccept() {
        listeners.onAccept()
      }

      override fun onReject() {
        listeners.onReject()
      }
    }

  init {
    for (child in childSuggestions) {
      Disposer.register(this, child)
      child.addListener(childListener, disposable = this)
    }
  }

  // all stops at the first child that returns false, so later children are never shown.
  override fun show(): Boolean = childSuggestions.all { it.show() }
}
