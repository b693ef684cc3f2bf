/*
 * Runs a Gradle build of the `:app:assembleDebug` task through the IDE's Gradle execution helper,
 * and can chain that build after a project sync. `triggerSync` asks the sync manager for a sync
 * and calls `buildProject` only when the reported result is successful. `buildProject` routes task
 * output into a `GradleBuildOutputLogger` and returns its error text when the build throws, or
 * null when it completes.
 */
package com.android.studio.ml.gradle

import com.android.tools.idea.gradle.util.GradleProjectSystemUtil
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project
import org.gradle.tooling.CancellationTokenSource
import org.gradle.tooling.GradleConnector
import org.gradle.tooling.ProjectConnection
import org.jetbrains.plugins.gradle.service.execution.GradleExecutionHelper
import java.util.concurrent.CancellationException

object ExperimentalGradleCompilerUtils {

  fun buildProject(project: Project): String? {
    val taskId = ExternalSystemTaskId.create(
      GradleProjectSystemUtil.GRADLE_SYSTEM_ID,
      ExternalSystemTaskType.EXECUTE_TASK,
      project
    )
    val gradleSettings = GradleProjectSystemUtil.getOrCreateGradleExecutionSettings(project)
    val stdout: GradleBuildOutputLogger = GradleBuildOutputLogger()
    val tokenSource: CancellationTokenSource =
      GradleConnector.newCancellationTokenSource()
    // `requireNotNull` throws IllegalArgumentException when the project has no base path, before
    // any Gradle connection is opened.
    return GradleExecutionHelper().execute(
      requireNotNull(project.basePath),
      gradleSettings,
      taskId,
      stdout,
      tokenSource.token()
    ) { connection: ProjectConnection ->
      val buildLauncher = connection.newBuild()
      // The launcher is prepared with the execution settings and the output listener first, so
      // stderr text reaches `stdout.stdErr` during `run`.
      GradleExecutionHelper.prepare(
        connection,
        buildLauncher,
        taskId,
        gradleSettings,
        stdout
      )
      buildLauncher.forTasks(":app:assembleDebug")
      try {
        buildLauncher.run()
        return@execute null
      } catch (e: java.lang.Exception) {
        // Any exception from `run` yields the stderr gathered so far, which may be empty; standard
        // output is not returned.
        return@execute stdout.stdErr.toString()
      }
    }
  }

  /**
   * Programmatically trigger sync and, once it has succeeded, build the application.
   */
  fun triggerSync(project: Project) {
    // With `directExecutor`, the callback, and thus the blocking build, runs on whichever thread
    // completes the sync future.
    Futures.addCallback(
      ProjectSystemUtil.getProjectSystem(project).syncManager.requestSyncProject(
        ProjectSystemSyncManager.SyncReason.PROJECT_DEPENDENCY_UPDATED
      ),
      object : FutureCallback<ProjectSystemSyncManager.SyncResult?> {
        override fun onSuccess(syncResult: ProjectSystemSyncManager.SyncResult?) {
          // A null result or an unsuccessful sync skips the build.
          if (syncResult?.isSuccessful == true) {
            buildProject(project)
          }
        }

        override fun onFailure(t: Throwable) {
          // A cancelled sync is ignored without logging.
          if (t !is CancellationException) {
            val LOG = Logger.getInstance(javaClass)
            LOG.warn(t)
          }
        }
      },
      MoreExecutors.directExecutor()
    )
  }
}
