// Stand-in for the host's external-system module properties: no module here is imported from an external build, so none is linked to one.
package com.intellij.openapi.externalSystem

import com.intellij.openapi.module.Module

class ExternalSystemModulePropertyManager private constructor() {
  fun getLinkedProjectId(): String? = null

  fun getExternalModuleType(): String? = null

  companion object {
    @JvmStatic fun getInstance(module: Module) = ExternalSystemModulePropertyManager()
  }
}
