// Stand-in for the host's observable properties: AtomicProperty and AtomicBooleanProperty with their change listeners.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

interface ObservableProperty<T> {
  fun get(): T
  /** [listener] hears each value set after this call. */
  fun afterChange(listener: (T) -> Unit)
}

interface ObservableMutableProperty<T> : ObservableProperty<T> {
  fun set(value: T)
}

/** Every [set] tells the listeners, whether the value changed or not. */
open class AtomicProperty<T>(initial: T) : ObservableMutableProperty<T> {
  private val value = AtomicReference(initial)
  private val listeners = CopyOnWriteArrayList<(T) -> Unit>()
  override fun get(): T = value.get()
  override fun set(value: T) { this.value.set(value); listeners.forEach { it(value) } }
  override fun afterChange(listener: (T) -> Unit) { listeners += listener }
}

class AtomicBooleanProperty(initial: Boolean) : AtomicProperty<Boolean>(initial)
