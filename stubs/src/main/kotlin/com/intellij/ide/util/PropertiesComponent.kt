// Stand-in for the host's key-value settings store: the core's copy lacks the string setter, so this one comes first on the class
// path. Values persist in `<config path>/options/properties.properties`.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

abstract class PropertiesComponent {
  abstract fun getValue(name: String): String?
  abstract fun setValue(name: String, value: String?)
  fun setValue(name: String, value: String?, defaultValue: String?) = setValue(name, if (value == defaultValue) null else value)
  fun setValue(name: String, value: Boolean, defaultValue: Boolean) = setValue(name, if (value == defaultValue) null else value.toString())
  fun setValue(name: String, value: Boolean) = setValue(name, value, false)
  fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue
  fun getBoolean(name: String): Boolean = getBoolean(name, false)

  companion object {
    private val instance by lazy { FileProperties(Path.of(PathManager.getConfigPath(), "options", "properties.properties")) }
    @JvmStatic fun getInstance(): PropertiesComponent = instance
  }
}

private class FileProperties(private val file: Path) : PropertiesComponent() {
  private val props = Properties().apply { if (Files.isRegularFile(file)) Files.newInputStream(file).use { load(it) } }

  override fun getValue(name: String): String? = synchronized(props) { props.getProperty(name) }

  /**
   * Each change rewrites the whole file at once, whereas IntelliJ keeps these values in its
   * component state and writes them when it saves its settings.
   */
  override fun setValue(name: String, value: String?) = synchronized(props) {
    if (value == null) props.remove(name) else props.setProperty(name, value)
    Files.createDirectories(file.parent)
    Files.newOutputStream(file).use { props.store(it, null) }
  }
}
