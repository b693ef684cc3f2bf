// Stand-in for Document members the core's Document lacks: insertString, deleteString, getText(range), and
// addDocumentListener with a parent disposable.
package com.intellij.openapi.editor

import com.google.tools.aiplugin.editor.prediction.removeDocumentListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange

fun Document.insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)

fun Document.deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")

fun Document.getText(range: TextRange): String = range.substring(text)

/** Adds [listener] until [parentDisposable] is disposed. */
fun Document.addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
  addDocumentListener(listener)
  Disposer.register(parentDisposable) { removeDocumentListener(listener) }
}
