// Stand-in for the host's editor event multicaster: the document listeners told of each change of a document that one
// of the host's editors shows (the host's editors hand it their documents' changes).
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class EditorEventMulticaster : DocumentListener {
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  override fun beforeDocumentChange(event: DocumentEvent) = listeners.forEach { it.beforeDocumentChange(event) }

  override fun documentChanged(event: DocumentEvent) = listeners.forEach { it.documentChanged(event) }
}
