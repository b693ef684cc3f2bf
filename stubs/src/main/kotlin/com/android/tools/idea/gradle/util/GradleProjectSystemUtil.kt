// Stand-in for the host's Gradle project-system helpers.
package com.android.tools.idea.gradle.util

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

/**
 * Ignores the project and returns a new default GradleExecutionSettings on each call, unlike the
 * host, which takes the settings from the project's Gradle configuration.
 */
object GradleProjectSystemUtil {
  @JvmField val GRADLE_SYSTEM_ID = ProjectSystemId("GRADLE")

  @JvmStatic fun getOrCreateGradleExecutionSettings(project: Project) = GradleExecutionSettings()
}
