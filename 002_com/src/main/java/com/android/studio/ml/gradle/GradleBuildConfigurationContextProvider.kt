package com.android.studio.ml.gradle

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile

/** The build configuration behind a Gradle task: the settings file, the version catalog, and the build files of the root project and of the task's project. */
object GradleBuildConfigurationContextProvider {
  fun getContext(gradleTask: String?, project: Project): List<VirtualFile> {
    val root = project.guessProjectDir() ?: return emptyList()
    val path = gradleTask?.substringBeforeLast(':', "")?.trim(':')?.replace(':', '/').orEmpty()
    val folders = listOfNotNull(root, path.takeIf { it.isNotEmpty() }?.let { root.findFileByRelativePath(it) })
    return listOfNotNull(root.findChild("settings.gradle.kts") ?: root.findChild("settings.gradle"), root.findFileByRelativePath("gradle/libs.versions.toml")) +
      folders.mapNotNull { it.findChild("build.gradle.kts") ?: it.findChild("build.gradle") }
  }
}
