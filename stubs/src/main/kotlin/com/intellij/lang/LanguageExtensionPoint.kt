// Stand-in for the host's per-language extension bean (`language`, `implementationClass`), the form in which a
// descriptor declares completion contributors, syntax highlighter factories and formatters.
package com.intellij.lang

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginAware
import com.intellij.openapi.extensions.PluginDescriptor

open class LanguageExtensionPoint<T : Any> : PluginAware {
  @JvmField var language: String? = null
  @JvmField var implementationClass: String? = null
  private var loader: ClassLoader? = null

  override fun setPluginDescriptor(pluginDescriptor: PluginDescriptor) { loader = pluginDescriptor.pluginClassLoader }

  @Suppress("UNCHECKED_CAST")
  val instance: T by lazy {
    Class.forName(implementationClass, true, loader ?: javaClass.classLoader).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as T
  }

  companion object {
    /** What is registered on the point [name] for [language], in the order registered. */
    @JvmStatic fun <T : Any> forLanguage(name: String, language: Language): List<T> {
      val area = ApplicationManager.getApplication().extensionArea
      if (!area.hasExtensionPoint(name)) return emptyList()
      return area.getExtensionPoint<LanguageExtensionPoint<T>>(name).extensionList.filter { it.language == language.id }.map { it.instance }
    }
  }
}
