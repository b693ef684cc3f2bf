// Stand-in for the host platform's service lookup shortcuts `service<T>()` and `ComponentManager.service<T>()`.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("No service ${T::class.java.name} in $this")

/** The error for a service that is not registered; the core keeps its own internal. */
fun serviceNotFoundError(componentManager: ComponentManager, key: Class<*>): Throwable =
  IllegalStateException("No service ${key.name} in $componentManager")
