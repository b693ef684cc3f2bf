// Stand-in for the host's registry of advanced settings: the core's copy lacks `stringValue`, so this one comes first on the class path.
// The values the user sets persist in `<config path>/options/registry.properties`.
package com.intellij.openapi.util.registry

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.MissingResourceException
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

/** Values set by the user, over defaults from every `misc/registry.properties` on the class path. */
class Registry {
  private val values = ConcurrentHashMap<String, RegistryValue>()
  /** Kept in `<config>/options/registry.properties`, so a value the user set holds after a restart, as in the IDE. */
  private val userProperties: MutableMap<String, String> = object : ConcurrentHashMap<String, String>() {
    val file: Path = Path.of(PathManager.getConfigPath(), "options", "registry.properties")
    init { if (Files.isRegularFile(file)) Properties().apply { Files.newInputStream(file).use { load(it) } }.forEach { (k, v) -> super.put("$k", "$v") } }
    override fun put(key: String, value: String) = super.put(key, value).also { save() }
    override fun remove(key: String) = super.remove(key).also { save() }
    fun save() = synchronized(this) {
      Files.createDirectories(file.parent)
      Files.newOutputStream(file).use { out -> Properties().also { it.putAll(this) }.store(out, null) }
    }
  }
  private val bundled by lazy {
    Properties().apply { Registry::class.java.classLoader.getResources("misc/registry.properties").toList().forEach { u -> u.openStream().use { load(it) } } }
  }

  fun getBundleValueOrNull(key: String): String? = bundled.getProperty(key)
  fun getBundleValue(key: String): String =
    getBundleValueOrNull(key) ?: throw MissingResourceException("Registry key $key is not defined", "misc.registry", key)
  fun isLoaded() = true
  fun getUserProperties(): MutableMap<String, String> = userProperties
  fun getValueChangeListener(): RegistryValueListener = object : RegistryValueListener {}

  companion object {
    private val instance = Registry()
    @JvmStatic fun getInstance() = instance
    @JvmStatic fun get(key: String): RegistryValue = instance.values.computeIfAbsent(key) { RegistryValue(instance, it, null) }
    @JvmStatic fun `is`(key: String) = get(key).asBoolean()
    @JvmStatic fun `is`(key: String, defaultValue: Boolean) = if (instance.getBundleValueOrNull(key) == null && key !in instance.userProperties) defaultValue else `is`(key)
    @JvmStatic fun intValue(key: String) = get(key).asInteger()
    @JvmStatic fun intValue(key: String, defaultValue: Int) = if (instance.getBundleValueOrNull(key) == null && key !in instance.userProperties) defaultValue else intValue(key)
    @JvmStatic fun stringValue(key: String): String = get(key).asString()
  }
}
