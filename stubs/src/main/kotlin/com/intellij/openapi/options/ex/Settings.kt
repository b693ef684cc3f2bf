// Stand-in for the host's settings dialog as its pages see it through their data context: its pages by id, and the one to
// show. The host's dialog shows one page; a page selected from it opens in a dialog over it.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable

abstract class Settings {
  /** The dialog's page of [id], if it has one. */
  abstract fun find(id: String): Configurable?

  /** Shows [configurable]. */
  abstract fun select(configurable: Configurable?)

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
