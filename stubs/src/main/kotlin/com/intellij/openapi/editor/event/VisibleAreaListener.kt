// Stand-in for the host's visible-area listener: told when an editor's view scrolls or resizes.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import java.awt.Rectangle

class VisibleAreaEvent(val editor: Editor, val newRectangle: Rectangle)

fun interface VisibleAreaListener {
  fun visibleAreaChanged(e: VisibleAreaEvent)
}
