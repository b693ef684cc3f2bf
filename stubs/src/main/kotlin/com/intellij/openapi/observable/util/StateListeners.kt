// Stand-in for the host's listener shortcut on a selectable component's state.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.ItemSelectable
import java.awt.event.ItemEvent
import java.awt.event.ItemListener

/** Calls [listener] on each change of the selection state until [parentDisposable] is disposed. */
fun ItemSelectable.whenStateChanged(parentDisposable: Disposable? = null, listener: (ItemEvent) -> Unit) {
  val l = ItemListener(listener)
  addItemListener(l)
  parentDisposable?.let { Disposer.register(it) { removeItemListener(l) } }
}
