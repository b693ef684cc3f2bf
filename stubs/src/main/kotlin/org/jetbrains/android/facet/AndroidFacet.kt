// Stand-in for the host's Android facet: a module has one when the build script in its folder names an Android plug-in.
package org.jetbrains.android.facet

import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import java.io.File

class AndroidFacet private constructor(val module: Module) {
  companion object {
    @JvmStatic fun getInstance(module: Module): AndroidFacet? = ExternalSystemApiUtil.getExternalProjectPath(module)
      ?.let { dir -> listOf("build.gradle.kts", "build.gradle").map { File(dir, it) }.firstOrNull { it.isFile } }
      ?.takeIf { "com.android." in it.readText() }?.let { AndroidFacet(module) }
  }
}
