// Stand-in for the host's observable helpers: listeners on buttons.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.event.ItemListener
import javax.swing.AbstractButton

/** Runs [listener] on each selection change of the button until [parentDisposable] is disposed. */
fun AbstractButton.whenStateChanged(parentDisposable: Disposable? = null, listener: () -> Unit) {
  val l = ItemListener { listener() }
  addItemListener(l)
  parentDisposable?.let { Disposer.register(it) { removeItemListener(l) } }
}
