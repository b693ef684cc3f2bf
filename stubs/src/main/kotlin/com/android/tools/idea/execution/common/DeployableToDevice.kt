// Stand-in for the host's mark of a run configuration that deploys to a device: a user-data key.
package com.android.tools.idea.execution.common

import com.intellij.openapi.util.Key

object DeployableToDevice {
  private val KEY = Key.create<Boolean>("DeployableToDevice")

  @JvmStatic fun getKEY() = KEY
}
