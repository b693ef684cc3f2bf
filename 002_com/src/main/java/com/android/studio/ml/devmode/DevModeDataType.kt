package com.android.studio.ml.devmode

import com.intellij.ide.util.PropertiesComponent

/**
 * The different data types that can be saved via developer mode.
 */
enum class DevModeDataType {
  CHAT,
  TRANSFORM,
  COMPLETION;

  /**
   * Java callers see this getter as getName().
   */
  @get:JvmName("getName")
  val lowerName: String
    get() = name.lowercase()

  companion object {
    /**
     * Current data types to be saved in storage by default.
     *
     * Use empty set to disable auto-saving.
     */
    var autoSave: Set<DevModeDataType> = emptySet()
      get() {
        // Read from PropertiesComponent on every access, so the persisted value is what callers
        // get.
        val value = PropertiesComponent.getInstance().getValue(AUTO_SAVE_PROPERTY_KEY)
        return value?.toDataTypes() ?: emptySet()
      }
      set(types) {
        // The value is kept in the static field, in PropertiesComponent and in the cache storage.
        field = types
        PropertiesComponent.getInstance().setValue(AUTO_SAVE_PROPERTY_KEY, types.toPersistentString(), null);
        DevModeCache.storage.setAutoSave(types)
      }

    fun Set<DevModeDataType>.toPersistentString(): String =
      when {
        // The size check comes first, so a set holding every type is stored as "all", not as a
        // list.
        size == entries.size -> "all"
        isEmpty() -> "off"
        else -> joinToString(separator = ",", transform = { it.lowerName })
      }

    fun String.toDataTypes(): Set<DevModeDataType> =
      when (this) {
        "", "off" -> emptySet()
        "on", "all" -> entries.toSet()
        else -> {
          // Unknown or differently cased names are dropped, so "chat, transform" gives only CHAT
          // because of the leading space.
          this.split(",")
              .fold(mutableSetOf()) { acc, name ->
                entries.find { it.lowerName == name }?.let(acc::add)
                acc
              }
        }
      }

    private const val AUTO_SAVE_PROPERTY_KEY = "com.android.studio.ml.dev.autoSave"
  }
}
