// Stand-in for the host's Gradle project info: a project is built with Gradle when its folder holds a settings or build script.
package com.android.tools.idea.gradle.project

import com.intellij.openapi.project.Project
import org.gradle.tooling.isGradleBuild
import java.io.File

class GradleProjectInfo private constructor(private val project: Project) {
  fun isBuildWithGradle() = project.basePath?.let { isGradleBuild(File(it)) } == true

  companion object {
    @JvmStatic fun getInstance(project: Project) = GradleProjectInfo(project)
  }
}
