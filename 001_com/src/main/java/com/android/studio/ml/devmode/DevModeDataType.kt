/*
 * Defines the kinds of dev-mode data (chat, transform, completion) and converts a set of them to
 * and from one persisted string. The auto-save setting is stored in the IDE properties under one
 * key, and assigning it also pushes the new set into the dev-mode cache storage.
 */
package com.android.studio.ml.devmode

import com.intellij.ide.util.PropertiesComponent

enum class DevModeDataType {
  CHAT,
  TRANSFORM,
  COMPLETION;

  companion object {
    private const val AUTO_SAVE_PROPERTY_KEY: String = "com.android.studio.ml.dev.autoSave"

    /** Last value assigned through [autoSave]; the getter always reads the stored property. */
    private var autoSaveCache: Set<DevModeDataType> = setOf()

    /**
     * A full set becomes "all", an empty set becomes "off", and anything else becomes comma-joined
     * names, e.g. {CHAT, COMPLETION} -> "chat,completion".
     */
    fun Set<DevModeDataType>.toPersistentString(): String {
      return when {
        size == DevModeDataType.entries.size -> "all"
        isEmpty() -> "off"
        else -> joinToString(",") { it.getName() }
      }
    }

    /**
     * Unknown names are skipped, so "chat,foo" yields {CHAT}.
     */
    fun String.toDataTypes(): Set<DevModeDataType> {
      return if (isEmpty() || this == "off") {
        setOf()
      } else if (this == "on" || this == "all") {
        entries.toSet()
      } else {
        mutableSetOf<DevModeDataType>().also {
          for (name in this.split(",")) {
            entries.firstOrNull { it.getName() == name }?.let { entry -> it.add(entry) }
          }
        }
      }
    }

    /**
     * The getter yields an empty set when nothing is stored.
     */
    var autoSave: Set<DevModeDataType>
      get() = PropertiesComponent.getInstance().getValue(AUTO_SAVE_PROPERTY_KEY)?.toDataTypes() ?: setOf()
      set(v) {
        autoSaveCache = v
        PropertiesComponent.getInstance().setValue(AUTO_SAVE_PROPERTY_KEY, v.toPersistentString(), null)
        // Make sure the storage is up to date without having to reload the storage
        DevModeCache.storage.autoSave = v
      }
  }

  fun getName(): String = name.lowercase()
}
