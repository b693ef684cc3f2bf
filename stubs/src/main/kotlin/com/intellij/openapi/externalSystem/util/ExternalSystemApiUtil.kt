// Stand-in for the host's external-system helpers: a module's build project is the folder the module holds.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ProjectModule

object ExternalSystemApiUtil {
  @JvmStatic fun getExternalProjectPath(module: Module): String? = (module as? ProjectModule)?.dir
}
