// Stand-in for the host's module types: the host's one module is of a general type, without an icon of its own.
package com.intellij.openapi.module

import javax.swing.Icon

open class ModuleType<T> {
  open fun getNodeIcon(isOpened: Boolean): Icon? = null

  companion object {
    private val GENERAL = ModuleType<Any>()
    @JvmStatic fun get(module: Module): ModuleType<*> = GENERAL
  }
}
