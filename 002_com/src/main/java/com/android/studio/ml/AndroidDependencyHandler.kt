package com.android.studio.ml

import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.Token
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module

/**
 * Implementations of this interface can handle project dependencies for a specific project type.
 */
interface AndroidDependencyHandler<P: AndroidProjectSystem> : Token {
  /**
   * Add the dependencies in [dependencies] to [module]'s build file.
   */
  fun addDependencies(projectSystem: P, module: Module, dependencies: List<DependencyInfo>)

  /**
   * Get the compatible dependencies from the given list.
   */
  fun getCompatibleDependencies(projectSystem: P, module: Module, dependencies: List<DependencyInfo>): List<DependencyInfo>

  companion object {
    // The list is typed for the base AndroidProjectSystem, so every registered handler accepts any
    // project system at compile time.
    val EP_NAME = ExtensionPointName<AndroidDependencyHandler<AndroidProjectSystem>>("com.android.sml.androidDependencyHandler")
  }
}
