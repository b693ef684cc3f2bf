// Stand-in for the host's application info: the core's copy lacks `getInstance`, the version name and the build, so this one comes first on the class path.
package com.intellij.openapi.application

import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.util.BuildNumber

/** The running IDE's product information; the host stand-in has no plug-in it can't do without. */
abstract class ApplicationInfo {
  abstract fun isEssentialPlugin(id: PluginId): Boolean

  /** The IDE's product name with its version. */
  abstract val versionName: String

  /** The IDE's build number. */
  abstract val build: BuildNumber

  companion object {
    private val host = object : ApplicationInfo() {
      override fun isEssentialPlugin(id: PluginId) = false
      override val versionName = "IDE"
      override val build: BuildNumber = BuildNumber.fromString("IDE-1.0")!!
    }

    @JvmStatic fun getInstance(): ApplicationInfo = host
  }
}
