// Stand-in for the host's Document.removeDocumentListener, which the platform core lacks.
package com.google.tools.aiplugin.editor.prediction

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import java.util.concurrent.atomic.AtomicReference

@Suppress("UNCHECKED_CAST")
fun Document.removeDocumentListener(listener: DocumentListener) {
  // Reads a private DocumentImpl field, so a Document of any other class makes get throw, whereas
  // the host's method takes any Document.
  val listeners = DocumentImpl::class.java.getDeclaredField("myDocumentListeners").apply { isAccessible = true }.get(this)
  (listeners as AtomicReference<Array<DocumentListener>>).updateAndGet { all -> all.filter { it !== listener }.toTypedArray() }
}
