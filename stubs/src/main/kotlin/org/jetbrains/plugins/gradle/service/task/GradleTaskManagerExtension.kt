// Stand-in for the host's Gradle task manager extension point: each registered extension configures a Gradle run before it starts.
package org.jetbrains.plugins.gradle.service.task

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

interface GradleTaskManagerExtension {
  fun configureTasks(projectPath: String, id: ExternalSystemTaskId, settings: GradleExecutionSettings, gradleVersion: GradleVersion?)

  companion object {
    val EP_NAME = ExtensionPointName.create<GradleTaskManagerExtension>("org.jetbrains.plugins.gradle.taskManager")
  }
}
