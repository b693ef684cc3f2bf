// Stand-in for the cloud tools' folders: the per-platform folder of their dependencies, under the user's home.
package com.google.cloud.tools.intellij.util

import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

enum class Platform { LINUX, MAC, WINDOWS }

fun currentPlatform(): Platform = System.getProperty("os.name").lowercase().let {
  if (it.startsWith("win")) Platform.WINDOWS else if (it.startsWith("mac")) Platform.MAC else Platform.LINUX
}

object CommonDirectoryProvider {
  fun getPlatformSpecificDepsDir(platform: Platform, properties: Properties, env: Map<String, String>): Path =
    Paths.get(properties.getProperty("user.home"), ".cloud-code", platform.name.lowercase())
}
