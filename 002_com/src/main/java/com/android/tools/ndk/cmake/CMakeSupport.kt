package com.android.tools.ndk.cmake

import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir

/** A build script's `externalNativeBuild { cmake … }` (or `externalNativeBuild.cmake`). */
private val CMAKE_NATIVE_BUILD = Regex("""externalNativeBuild\s*(\{\s*|\.)cmake\b""")

/**
 * CMake support is on for a project one of whose modules builds with CMake: its folder holds a `CMakeLists.txt`, or its
 * Gradle build script declares an external native build with CMake.
 */
fun cmakeSupportEnabledForProject(project: Project?): Boolean {
  if (project == null || project.isDisposed) return false
  return ModuleManager.getInstance(project).modules.mapNotNull { it.guessModuleDir() }.any { dir ->
    dir.findChild("CMakeLists.txt") != null ||
      listOf("build.gradle.kts", "build.gradle").any { name -> dir.findChild(name)?.let { CMAKE_NATIVE_BUILD.containsMatchIn(LoadTextUtil.loadText(it)) } == true }
  }
}
