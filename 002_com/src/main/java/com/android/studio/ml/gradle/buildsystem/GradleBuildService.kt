/*
 * Connects the agent's build-system requests to Gradle. A sync request goes through the project's
 * sync manager and waits for the outcome, which is reduced to succeeded, failed or unknown. A
 * build request asks GradleTaskFinder for the tasks suggested for the agent and passes them to one
 * GradleTaskExecutor, returning its BuildEvent flow.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.android.studio.ml.buildsystem.BuildService
import com.android.studio.ml.buildsystem.SyncResult
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncReason
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult.CANCELLED
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult.FAILURE
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult.PARTIAL_SUCCESS
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult.SKIPPED
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult.SKIPPED_DUE_TO_AUTO_SYNC_DISABLED
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult.SKIPPED_OUT_OF_DATE
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult.SUCCESS
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.guava.await

/** Gradle-specific implementation of [BuildService] */
class GradleBuildService : BuildService {
  /**
   * A single executor is created per service and reused by every build request.
   */
  private val gradleTaskExecutor = GradleTaskExecutor()

  override suspend fun requestSync(project: Project): SyncResult {
    // The await call suspends until the sync future completes, so callers get the outcome of this
    // sync and not just its start.
    return when (ProjectSystemUtil.getSyncManager(project).requestSyncProject(SyncReason.AGENT_REQUESTED).await()) {
      // Map success & skipped events to "success".
      SUCCESS -> SyncResult.SUCCEEDED
      // A plain skip counts as success, while the out-of-date and auto-sync-disabled skips below
      // count as failure.
      SKIPPED -> SyncResult.SUCCEEDED

      // Map failures to failing operations.
      FAILURE,
      CANCELLED,
      PARTIAL_SUCCESS -> SyncResult.FAILED

      // Sync skipped due to not being initiated on out of date projects and auto-sync being disabled.
      SKIPPED_OUT_OF_DATE,
      SKIPPED_DUE_TO_AUTO_SYNC_DISABLED -> SyncResult.FAILED

      else -> SyncResult.UNKNOWN
    }
  }

  override fun initiateBuildAndStreamEvents(project: Project): Flow<BuildEvent> {
    // A new finder is created on each call, so the task list is worked out fresh for the current
    // project state.
    val taskFinder = GradleTaskFinder(project)
    val tasks = taskFinder.suggestedBuildTasksForAgent()

    return gradleTaskExecutor.executeTasksAndEmitEvents(project, tasks)
  }
}
