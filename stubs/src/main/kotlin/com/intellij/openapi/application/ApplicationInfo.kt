// Stand-in for the host's application info: the core's copy lacks `getInstance` and the version name, so this one comes first on the class path.
package com.intellij.openapi.application

import com.intellij.openapi.extensions.PluginId

/** The running IDE's product information; the host stand-in has no plug-in it can't do without. */
abstract class ApplicationInfo {
  abstract fun isEssentialPlugin(id: PluginId): Boolean

  /** The IDE's product name with its version. */
  abstract val versionName: String

  companion object {
    private val host = object : ApplicationInfo() {
      override fun isEssentialPlugin(id: PluginId) = false
      override val versionName = "IDE"
    }

    @JvmStatic fun getInstance(): ApplicationInfo = host
  }
}
