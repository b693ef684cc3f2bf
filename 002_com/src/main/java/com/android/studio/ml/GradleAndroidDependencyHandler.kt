/*
 * Converts bot-supplied dependency descriptions into Gradle coordinates raised to the newest
 * version the repository reports, registers them in a module and then requests a project sync. The
 * public addDependencies parses each coordinate, resolves its latest version, maps the bot's
 * dependency type onto the project system's type and drops duplicates. The private overload then
 * filters, imports and reports the results. The public getCompatibleDependencies is a separate
 * filter that keeps only entries whose artifact, or its -android or -jvm variant, does not resolve
 * in the module. Both long steps run under a modal progress dialog that cannot be cancelled, and
 * dialogs report empty or failed outcomes.
 */
package com.android.studio.ml

import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.Version
import com.android.ide.common.repository.GradleCoordinate
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.DependencyType
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import com.android.tools.idea.projectsystem.DependencyManagementException
import com.android.tools.idea.projectsystem.GradleToken
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.gradle.GradleModuleSystem
import com.android.tools.idea.projectsystem.gradle.GradleProjectSystem
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.ThrowableComputable

/**
 * Handles adding a list of dependencies into a module of a specific GradleProjectSystem.
 */
class GradleAndroidDependencyHandler : AndroidDependencyHandler<GradleProjectSystem>, GradleToken {

  /**
   * An unparseable coordinate string yields null, so addDependencies silently drops that entry
   * through mapNotNull.
   */
  private fun DependencyInfo.toGradleDependencyInfo(project: Project): GradleDependencyInfo? {
    val coordinate = GradleCoordinate.parseCoordinateString(coordinate) ?: return null

    val latestCoordinate = getLatestVersion(coordinate, project) ?: return null
    // The when has no else branch, so it must cover every bot DependencyType value, and adding a
    // value there means adding a mapping here.
    val compatType = when (type) {
      DependencyType.IMPLEMENTATION -> com.android.tools.idea.projectsystem.DependencyType.IMPLEMENTATION
      DependencyType.DEBUG_IMPLEMENTATION -> com.android.tools.idea.projectsystem.DependencyType.DEBUG_IMPLEMENTATION
      DependencyType.ANNOTATION_PROCESSOR -> com.android.tools.idea.projectsystem.DependencyType.ANNOTATION_PROCESSOR
    }
    return GradleDependencyInfo(latestCoordinate, compatType)
  }

  override fun addDependencies(
    projectSystem: GradleProjectSystem,
    module: Module,
    dependencies: List<DependencyInfo>
  ) {
    // distinctBy keeps the first entry per group and artifact, so an implementation entry followed
    // by a debugImplementation entry for the same artifact keeps only the implementation type.
    val gradleDependencies =
      dependencies
        .mapNotNull { it.toGradleDependencyInfo(projectSystem.project) }
        .distinctBy { it.coordinate.groupId to it.coordinate.artifactId }
    val moduleSystem = projectSystem.getModuleSystem(module)
    addDependencies(module.project, moduleSystem, gradleDependencies)
  }

  override fun getCompatibleDependencies(
    projectSystem: GradleProjectSystem,
    module: Module,
    dependencies: List<DependencyInfo>
  ): List<DependencyInfo> {
    val moduleSystem = projectSystem.getModuleSystem(module)
    // An entry survives only if none of its candidates resolves, and each candidate is rewritten
    // to version "+" so that any resolved version counts. For "g:lib:1.0" the candidates are
    // "g:lib:+", "g:lib-android:+" and "g:lib-jvm:+". Candidates that fail to parse are dropped,
    // and if none parse, all() on the empty list is true, so the entry is kept.
    return dependencies.filter {
      val mainModuleName = it.coordinate.substringBeforeLast(":")
      val version = it.coordinate.substringAfterLast(":")
      listOf(
          it.coordinate,
          "$mainModuleName-android:$version",
          "$mainModuleName-jvm:$version",
        )
        .mapNotNull { GradleCoordinate.parseCoordinateString(it)?.withVersion("+") }
        .all { moduleSystem.getResolvedDependency(it) == null }
    }
  }

  /**
   * Pairs the version-resolved coordinate with the project system's dependency type, the form that
   * both private helpers consume.
   */
  private data class GradleDependencyInfo(
    val coordinate: GradleCoordinate,
    val type: com.android.tools.idea.projectsystem.DependencyType,
  )

  /**
   * Adds the given dependencies to the module, if possible.
   *
   * If any coordinates cannot be added, display an error to the user indicating which could not be
   * added and why.
   */
  private fun addDependencies(
    project: Project,
    moduleSystem: GradleModuleSystem,
    dependencies: List<GradleDependencyInfo>
  ) {
    /**
     * Empty input shows no dialog and requests no sync.
     */
    if (dependencies.isEmpty()) {
      return
    }
    /**
     * Passing true means coordinates the compatibility analysis could not resolve are still
     * attempted.
     */
    val dependenciesToAdd = getCompatibleDependencies(moduleSystem, dependencies, true)
    if (dependenciesToAdd.isEmpty()) {
      Messages.showInfoMessage(
        project,
        "All dependencies already present in this module.",
        "Nothing To Add",
      )
      return
    }
    val importFailures: List<Pair<GradleCoordinate, DependencyManagementException>> =
      importDependencies(moduleSystem, dependenciesToAdd)
    /**
     * True when at least one registration threw no exception: three to add with one failure gives
     * true, while three with three failures gives false.
     */
    val importSucceeded = importFailures.size < dependenciesToAdd.size
    if (importFailures.isNotEmpty()) {
      val errorMessage = buildString {
        append("The following dependencies could not be added:\n")
        importFailures.forEach { (coordinate, exception) ->
          append("$coordinate (${exception.message})\n")
        }
        if (importSucceeded) {
          append("\nA sync will be still be performed to resolve the dependencies that were added successfully.")
        }
      }
      Messages.showErrorDialog(errorMessage, "Dependencies Failed")
    }
    if (importSucceeded) {
      // If at least one dependency was added successfully, a sync is required.
      syncProject(project)
    }
  }

  /**
   * Determines which of the given [dependencies] are compatible with the currently added set of
   * dependencies for this module. [includeMissing] indicates whether to include coordinates that
   * could not be resolved in those results.
   */
  private fun getCompatibleDependencies(
    moduleSystem: GradleModuleSystem,
    dependencies: List<GradleDependencyInfo>,
    includeMissing: Boolean,
  ): List<GradleDependencyInfo> {
    // Blocks the caller behind a modal progress dialog for the project, with cancellation
    // disabled, and returns the computable's list.
    return ProgressManager.getInstance()
      .runProcessWithProgressSynchronously(
        ThrowableComputable<List<GradleDependencyInfo>, RuntimeException> {
          // If every dependency is already registered, the result is empty and the caller shows
          // "Nothing To Add". Otherwise the whole list, already registered entries included, goes
          // to the analysis.
          val missing = dependencies.filter { moduleSystem.getRegisteredDependency(it.coordinate) == null }
          if (missing.isEmpty()) {
            return@ThrowableComputable emptyList()
          }
          // Each coordinate the analysis returns is mapped back to the first input with the same
          // artifact, so the original dependency type travels with it.
          moduleSystem
            .analyzeCoordinateCompatibility(dependencies.map { it.coordinate })
            .let {
              // Unresolved coordinates are only kept when includeMissing is set.
              if (includeMissing) it.first + it.second else it.first
            }
            .map { coordinate ->
              dependencies.first { dep -> dep.coordinate.isSameArtifact(coordinate) }
            }
        },
        "Analyzing Dependency Compatibility",
        false,
        moduleSystem.module.project,
      )
  }

  /**
   * Imports the given [dependencies] into the [moduleSystem]. If any could not be imported, return
   * a list of the coordinates that could not be imported, with reasons why.
   */
  private fun importDependencies(
    moduleSystem: GradleModuleSystem,
    dependencies: List<GradleDependencyInfo>,
  ): List<Pair<GradleCoordinate, DependencyManagementException>> {
    return ProgressManager.getInstance()
      .runProcessWithProgressSynchronously(
        ThrowableComputable<List<Pair<GradleCoordinate, DependencyManagementException>>, RuntimeException>
          {
            // Failures are collected one dependency at a time, so a DependencyManagementException
            // does not stop the remaining registrations. Other exception types propagate.
            val failures = mutableListOf<Pair<GradleCoordinate, DependencyManagementException>>()
            dependencies.forEach {
              try {
                moduleSystem.registerDependency(it.coordinate, it.type)
              } catch (exception: DependencyManagementException) {
                failures += it.coordinate to exception
              }
            }
            failures
          },
        "Adding dependencies",
        false,
        moduleSystem.module.project,
      )
  }

  /**
   * The !! relies on group, artifact and the given version re-parsing, and is used here with "+"
   * and with the repository's latest version string.
   */
  private fun GradleCoordinate.withVersion(version: String): GradleCoordinate {
    return GradleCoordinate.parseCoordinateString("$groupId:$artifactId:$version")!!
  }

  private fun getLatestVersion(
    coordinate: GradleCoordinate,
    project: Project,
  ): GradleCoordinate? {
    // Asks the repository for the newest version matching "group:artifact:+". With no answer, the
    // original coordinate is kept unchanged.
    val repository = RepositoryUrlManager.get()
    val dependency: Dependency =
      Dependency.parse(coordinate.groupId + ":" + coordinate.artifactId + ":+")
    val latest =
      repository.resolveDependencyRichVersion(dependency, project, null) ?: return coordinate
    val newVersion = Version.parse(latest)
    // Versions only move up: a request for 2.0 with a latest of 1.5 keeps 2.0, while a latest of
    // 2.1 gives 2.1.
    return if (newVersion > coordinate.lowerBoundVersion) {
      coordinate.withVersion(latest)
    } else {
      coordinate
    }
  }

  /**
   * Requests a sync tagged as a dependency update. addDependencies only reaches this after at
   * least one registration succeeded.
   */
  private fun syncProject(project: Project) {
    ProjectSystemUtil.getSyncManager(project)
      .requestSyncProject(ProjectSystemSyncManager.SyncReason.PROJECT_DEPENDENCY_UPDATED)
  }
}
