// Stand-in for the host's external-system task ids, task types and task output listener.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project

data class ExternalSystemTaskId(val projectSystemId: ProjectSystemId, val type: ExternalSystemTaskType, val project: Project) {
  companion object {
    @JvmStatic fun create(projectSystemId: ProjectSystemId, type: ExternalSystemTaskType, project: Project) =
      ExternalSystemTaskId(projectSystemId, type, project)
  }
}

/**
 * This stub has only EXECUTE_TASK, unlike the platform's enum, which also has RESOLVE_PROJECT and
 * other types.
 */
enum class ExternalSystemTaskType { EXECUTE_TASK }

interface ExternalSystemTaskNotificationListener {
  fun onTaskOutput(id: ExternalSystemTaskId, text: String, isStdOut: Boolean)
}
