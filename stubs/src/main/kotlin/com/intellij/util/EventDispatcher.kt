// Stand-in for the host's listener multicaster: the core's copy keeps `createMulticaster` package-private, so this one comes first on the class path.
package com.intellij.util

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.EventListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier

/** Holds listeners of [T]; its multicaster calls each of them in turn. */
class EventDispatcher<T : EventListener> private constructor(private val listenerClass: Class<T>) {
  private val listeners = CopyOnWriteArrayList<T>()
  val multicaster: T by lazy { createMulticaster(listenerClass) { listeners } }

  fun addListener(listener: T) { listeners += listener }
  fun addListener(listener: T, parentDisposable: com.intellij.openapi.Disposable) { addListener(listener); com.intellij.openapi.util.Disposer.register(parentDisposable) { removeListener(listener) } }
  fun removeListener(listener: T) { listeners -= listener }

  companion object {
    @JvmStatic fun <T : EventListener> create(listenerClass: Class<T>) = EventDispatcher(listenerClass)

    /** A [T] whose calls go to every listener [listeners] gives at that moment; failures are thrown after all ran. */
    @JvmStatic fun <T> createMulticaster(listenerClass: Class<T>, listeners: Supplier<out Iterable<T>>): T =
      createMulticaster(listenerClass, emptyMap(), listeners)

    @JvmStatic fun <T> createMulticaster(listenerClass: Class<T>, returnValues: Map<String, Any?>, listeners: Supplier<out Iterable<T>>): T =
      listenerClass.cast(Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance handleObjectMethod(proxy, args, method.name)
        var errors: MutableList<Throwable>? = null
        for (listener in listeners.get()) {
          try { method.invoke(listener, *(args ?: emptyArray())) }
          catch (e: InvocationTargetException) { errors = handleException(e.cause ?: e, errors) }
        }
        errors?.let { e -> throw e.first().also { first -> e.drop(1).forEach(first::addSuppressed) } }
        returnValues[method.name]
      })

    @JvmStatic fun handleObjectMethod(proxy: Any, args: Array<Any?>?, methodName: String): Any = when (methodName) {
      "toString" -> "Multicaster"
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args?.firstOrNull()
      else -> error("Incorrect Object's method invoked for proxy: $methodName")
    }

    @JvmStatic fun handleException(e: Throwable, errors: MutableList<Throwable>?): MutableList<Throwable> =
      (errors ?: mutableListOf()).apply { add(e) }
  }
}
