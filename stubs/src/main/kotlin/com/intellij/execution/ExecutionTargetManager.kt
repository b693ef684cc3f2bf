// Stand-in for the host's run targets: a project's active target is the Android one (its devices: AndroidExecutionTarget).
package com.intellij.execution

import com.android.tools.idea.execution.common.AndroidExecutionTarget
import com.intellij.openapi.project.Project

abstract class ExecutionTarget

class ExecutionTargetManager private constructor() {
  val activeTarget: ExecutionTarget = AndroidExecutionTarget()

  companion object {
    @JvmStatic fun getInstance(project: Project) = ExecutionTargetManager()
  }
}
