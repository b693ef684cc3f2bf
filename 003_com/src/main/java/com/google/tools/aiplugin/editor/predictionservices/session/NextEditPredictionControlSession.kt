package com.google.tools.aiplugin.editor.predictionservices.session

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.session.SuggestionControlSession
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.KeyStroke

/**
 * The controls of one prediction in [editor], shown together. Accepting a control writes the new
 * content of its chunks into the document; rejecting it leaves the text. Either removes it, and the
 * session ends with its last control. Tab accepts the [activeControl], the first one left, and
 * Escape rejects them all.
 */
class NextEditPredictionControlSession(
  private val project: Project,
  private val editor: Editor,
  controls: List<ControlWithChunks>,
) : SuggestionControlSession {
  private val remaining = controls.toMutableList()

  val activeControl: EditorSuggestionControl?
    get() = remaining.firstOrNull()?.control

  override fun start() {
    for (control in remaining.toList()) {
      Disposer.register(this, control.control)
      control.control.addListener(object : EditorSuggestionControl.Listener {
        override fun onAccept() = resolve(control) {
          WriteCommandAction.runWriteCommandAction(project) {
            control.chunks.sortedByDescending { it.rangeMarker.startOffset }.forEach {
              if (it.rangeMarker.isValid) editor.document.replaceString(it.rangeMarker.startOffset, it.rangeMarker.endOffset, it.newContent)
            }
          }
        }

        override fun onReject() = resolve(control) {}
      }, this)
      if (!control.control.show()) remaining -= control
    }
    if (remaining.isEmpty()) return Disposer.dispose(this)
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)) { activeControl?.accept() }
    bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)) { Disposer.dispose(this) }
  }

  private fun resolve(control: ControlWithChunks, apply: () -> Unit) {
    if (!remaining.remove(control)) return
    apply()
    Disposer.dispose(control.control)
    if (remaining.isEmpty()) Disposer.dispose(this)
  }

  /** Runs [f] on [key] in the editor while the session lasts, then gives the key back what it did before. */
  private fun bind(key: KeyStroke, f: () -> Unit) {
    val component = editor.contentComponent
    val old = component.inputMap.get(key)
    val name = "next.edit.prediction $key"
    component.inputMap.put(key, name)
    component.actionMap.put(name, object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) = f()
    })
    Disposer.register(this) {
      if (component.inputMap.get(key) == name) component.inputMap.put(key, old)
      component.actionMap.remove(name)
    }
  }

  override fun dispose() {}
}
