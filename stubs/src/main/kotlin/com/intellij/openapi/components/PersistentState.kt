// Stand-in for the host's persistent settings: @State/@Storage, BaseState and SimplePersistentStateComponent, kept as XML in `<config path>/options/<file>`.
package com.intellij.openapi.components

import com.intellij.openapi.application.PathManager
import com.intellij.util.ThreeState
import java.beans.XMLDecoder
import java.beans.XMLEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "", val useSaveThreshold: ThreeState = ThreeState.UNSURE, val roamingType: RoamingType = RoamingType.DEFAULT)

/** Whether a setting travels with the user's settings sync. */
enum class RoamingType { DEFAULT, LOCAL, DISABLED }

/** A settings bean: its properties are declared with [property] and [list], and each change is counted. */
abstract class BaseState {
  private val values = mutableListOf<Value<Any?>>()
  private var listener: (() -> Unit)? = null
  private var count = 0L
  internal fun modificationCount() = count

  protected fun <T> property(default: T): ReadWriteProperty<BaseState, T> = Value(default)
  protected fun <T> list(): ReadWriteProperty<BaseState, MutableList<T>> = Value(mutableListOf())

  private fun changed() { count++; listener?.invoke() }

  /** Takes the property values of [state], a bean of the same class. */
  fun copyFrom(state: BaseState) {
    values.zip(state.values).forEach { (mine, its) -> mine.value = its.value }
    changed()
  }

  internal fun onChange(f: () -> Unit) { listener = f }

  private inner class Value<T>(var value: T) : ReadWriteProperty<BaseState, T> {
    init { @Suppress("UNCHECKED_CAST") values += this as Value<Any?> }
    override fun getValue(thisRef: BaseState, property: KProperty<*>) = value
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (value != this.value) { this.value = value; changed() }
    }
  }
}

/**
 * A service whose state is read from the file of its [State] storage on creation and written back on every change of the state.
 */
abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
  private val file = javaClass.getAnnotation(State::class.java)?.storages?.firstOrNull()?.let { Path.of(PathManager.getConfigPath(), "options", it.value) }
  @Volatile private var current = initialState

  init {
    if (file != null && Files.isRegularFile(file)) Files.newInputStream(file).use { input ->
      @Suppress("UNCHECKED_CAST")
      (XMLDecoder(input, null, null, initialState.javaClass.classLoader).readObject() as? T)?.let { initialState.copyFrom(it) }
    }
    initialState.onChange(::save)
  }

  override fun getState(): T = current

  override fun loadState(state: T) {
    current = state
    state.onChange(::save)
    save()
  }

  val stateModificationCount: Long get() = current.modificationCount()

  @Synchronized private fun save() {
    if (file == null) return
    Files.createDirectories(file.parent)
    Files.newOutputStream(file).use { XMLEncoder(it).apply { writeObject(current); close() } }
  }
}
