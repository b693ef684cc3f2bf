// Stand-in for the host's observable helpers: boolean properties combined with and/not, listeners on buttons.
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.util.Disposer
import java.awt.event.ItemListener
import javax.swing.AbstractButton

private class Derived(private val sources: List<ObservableProperty<Boolean>>, private val f: () -> Boolean) : ObservableProperty<Boolean> {
  override fun get() = f()
  override fun afterChange(listener: (Boolean) -> Unit) = sources.forEach { it.afterChange { listener(f()) } }
}

operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> = Derived(listOf(this)) { !get() }

infix fun ObservableProperty<Boolean>.and(other: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
  Derived(listOf(this, other)) { get() && other.get() }

/** Runs [listener] on each selection change of the button until [parentDisposable] is disposed. */
fun AbstractButton.whenStateChanged(parentDisposable: Disposable? = null, listener: () -> Unit) {
  val l = ItemListener { listener() }
  addItemListener(l)
  parentDisposable?.let { Disposer.register(it) { removeItemListener(l) } }
}
