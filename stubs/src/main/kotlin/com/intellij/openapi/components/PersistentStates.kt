// Stand-in for the host's persisted settings states (State, Storage, BaseState, SimplePersistentStateComponent): kept in memory for the run.
package com.intellij.openapi.components

import com.intellij.util.ThreeState
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "", val useSaveThreshold: ThreeState = ThreeState.UNSURE)

abstract class BaseState {
  protected fun <T> list(): ReadWriteProperty<Any?, MutableList<T>> = object : ReadWriteProperty<Any?, MutableList<T>> {
    private var value = mutableListOf<T>()
    override fun getValue(thisRef: Any?, property: KProperty<*>) = value
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: MutableList<T>) { this.value = value }
  }
}

abstract class SimplePersistentStateComponent<T : BaseState>(val state: T)
