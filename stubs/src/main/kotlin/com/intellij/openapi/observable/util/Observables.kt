// Stand-in for the host's observable helpers: boolean properties combined with and/not.
package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.ObservableProperty

private class Derived(private val sources: List<ObservableProperty<Boolean>>, private val f: () -> Boolean) : ObservableProperty<Boolean> {
  override fun get() = f()
  override fun afterChange(listener: (Boolean) -> Unit) = sources.forEach { it.afterChange { listener(f()) } }
}

operator fun ObservableProperty<Boolean>.not(): ObservableProperty<Boolean> = Derived(listOf(this)) { !get() }

infix fun ObservableProperty<Boolean>.and(other: ObservableProperty<Boolean>): ObservableProperty<Boolean> =
  Derived(listOf(this, other)) { get() && other.get() }
