// Stand-in for the host's data manager: a component's data from the data providers among it and its parents, then from the host's context.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.application.ApplicationManager
import java.awt.Component

open class DataManager(private val hostContext: DataContext = DataContext.EMPTY_CONTEXT) {
  open fun getDataContext(component: Component?) = DataContext { id ->
    generateSequence(component) { it.parent }.filterIsInstance<DataProvider>().firstNotNullOfOrNull { it.getData(id) } ?: hostContext.getData(id)
  }

  /** The data of the component that has the keyboard focus. */
  fun getDataContextFromFocusAsync(): org.jetbrains.concurrency.Promise<DataContext> =
    org.jetbrains.concurrency.resolvedPromise(getDataContext(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner))

  companion object {
    @JvmStatic fun getInstance(): DataManager = ApplicationManager.getApplication().getService(DataManager::class.java) ?: DataManager()
  }
}
