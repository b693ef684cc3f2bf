package com.android.tools.ndk.cmake

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore

/** CMake support is on for a project that holds a CMake file (`CMakeLists.txt` or `*.cmake`) under its folder. */
fun cmakeSupportEnabledForProject(project: Project?): Boolean {
  if (project == null || project.isDisposed) return false
  val root = project.guessProjectDir() ?: return false
  var found = false
  VfsUtilCore.iterateChildrenRecursively(root, { !it.name.startsWith(".") }) {
    found = !it.isDirectory && (it.name == "CMakeLists.txt" || it.extension == "cmake")
    !found
  }
  return found
}
