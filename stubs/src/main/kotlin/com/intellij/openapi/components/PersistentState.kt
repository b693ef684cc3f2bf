// Stand-in for the host's persistent settings: @State/@Storage, BaseState, SimplePersistentStateComponent and the store of plain
// PersistentStateComponents, kept as XML in `<config path>/options/<file>`.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.ThreeState
import java.beans.XMLDecoder
import java.beans.XMLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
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
  private val file = ComponentStore.file(javaClass)
  @Volatile private var current = initialState

  init {
    file?.let { ComponentStore.read<T>(it, initialState.javaClass.classLoader) }?.let { initialState.copyFrom(it) }
    initialState.onChange(::save)
  }

  override fun getState(): T = current

  override fun loadState(state: T) {
    current = state
    state.onChange(::save)
    save()
  }

  val stateModificationCount: Long get() = current.modificationCount()

  @Synchronized private fun save() { file?.let { ComponentStore.write(it, current) } }
}

/**
 * The host's store of plain [PersistentStateComponent]s, as the IDE keeps them: a component the host makes is given the state kept
 * in the file of its [State] storage, and its state is written back there when the settings are saved ([save]: on
 * `Application.saveSettings` and when the host exits).
 */
object ComponentStore {
  private val components = CopyOnWriteArrayList<PersistentStateComponent<*>>()

  fun file(c: Class<*>): Path? = c.getAnnotation(State::class.java)?.storages?.firstOrNull()?.let { Path.of(PathManager.getConfigPath(), "options", it.value) }

  @Suppress("UNCHECKED_CAST")
  fun <T> read(file: Path, loader: ClassLoader): T? =
    if (!Files.isRegularFile(file)) null else Files.newInputStream(file).use { XMLDecoder(it, null, null, loader).readObject() as? T }

  @Synchronized fun write(file: Path, state: Any) {
    Files.createDirectories(file.parent)
    Files.newOutputStream(file).use { XMLEncoder(it).apply { writeObject(state); close() } }
  }

  /** Gives [component] its kept state and keeps it among those saved, until [parent] is disposed. */
  fun <T : Any> load(component: PersistentStateComponent<T>, parent: Disposable) {
    val file = file(component.javaClass) ?: return
    read<T>(file, component.javaClass.classLoader)?.let(component::loadState)
    components += component
    Disposer.register(parent) { components -= component }
  }

  fun save() {
    for (c in components) c.state?.let { write(file(c.javaClass)!!, it) }
  }
}
