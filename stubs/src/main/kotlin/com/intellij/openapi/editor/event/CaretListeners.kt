// Stand-in for the host's caret events: the caret of an editor moved.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import java.util.EventListener

class CaretEvent(val editor: Editor, val oldPosition: LogicalPosition, val newPosition: LogicalPosition)

interface CaretListener : EventListener {
  fun caretPositionChanged(event: CaretEvent) {}
}
