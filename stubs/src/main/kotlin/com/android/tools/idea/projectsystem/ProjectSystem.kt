// Stand-in for the host's project system (a Gradle build's is GradleProjectSystem), its modules' Compose use and its sync manager: a project whose folder holds a Gradle build counts as synced, but Gradle does not run here, so a new sync fails; a plain project has nothing to sync.
package com.android.tools.idea.projectsystem

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File
import org.gradle.tooling.isGradleBuild

object ProjectSystemUtil {
  @JvmStatic fun getProjectSystem(project: Project): AndroidProjectSystem =
    if (project.basePath?.let { isGradleBuild(File(it)) } == true) com.android.tools.idea.projectsystem.gradle.GradleProjectSystem(project)
    else object : AndroidProjectSystem { override val syncManager = ProjectSystemSyncManager(project) }

  @JvmStatic fun getSyncManager(project: Project) = getProjectSystem(project).syncManager
}

/** The build system behind a project. */
interface AndroidProjectSystem {
  val syncManager: ProjectSystemSyncManager

  /** A module uses Compose when a build script in its project's folder, or a folder below it, names Compose. */
  fun getModuleSystem(module: Module) = object : AndroidModuleSystem {
    override val usesCompose = module.project.basePath?.let { b -> File(b).walk().maxDepth(2).any { it.name.startsWith("build.gradle") && "compose" in it.readText() } } == true
  }

  /** The id of the app that [runConfiguration] runs; a plain project builds no app. */
  fun getApplicationIdProvider(runConfiguration: RunConfiguration): ApplicationIdProvider? = null
}

class ApplicationIdProvider(val packageName: String)

interface AndroidModuleSystem {
  val usesCompose: Boolean
}

class ProjectSystemService private constructor(val projectSystem: AndroidProjectSystem) {
  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectSystemService(ProjectSystemUtil.getProjectSystem(project))
  }
}

class ProjectSystemSyncManager(private val project: Project) {
  private val isGradleBuild get() = project.basePath?.let { isGradleBuild(File(it)) } == true

  fun isSyncNeeded() = false

  fun isSyncInProgress() = false

  fun requestSyncProject(reason: SyncReason): ListenableFuture<SyncResult> =
    Futures.immediateFuture(if (isGradleBuild) SyncResult.FAILURE else SyncResult.SKIPPED)

  enum class SyncReason { AGENT_REQUESTED, PROJECT_DEPENDENCY_UPDATED }

  enum class SyncResult {
    SUCCESS, SKIPPED, FAILURE, CANCELLED, PARTIAL_SUCCESS, SKIPPED_OUT_OF_DATE, SKIPPED_DUE_TO_AUTO_SYNC_DISABLED;

    val isSuccessful get() = this == SUCCESS
  }
}
