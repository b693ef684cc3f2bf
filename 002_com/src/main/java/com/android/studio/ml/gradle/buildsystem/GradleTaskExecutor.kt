/*
 * Runs a list of Gradle tasks through a Gradle tooling connection and exposes the run as a flow of
 * build events. The task listener pushes each output line into the flow as it arrives. One final
 * Finished(true) or Failed event follows once the run returns or throws. Cancelling the collector
 * cancels the Gradle build through a cancellation token. The flow runs on the IO dispatcher with
 * an unlimited buffer, so trySend of output is never refused for lack of room.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.android.tools.idea.gradle.util.GradleProjectSystemUtil
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import org.gradle.tooling.GradleConnector
import org.jetbrains.plugins.gradle.service.execution.GradleExecutionHelper

/** Runs Gradle tasks in the project's folder. */
class GradleTaskExecutor {
  /** The build's output as it comes, then [BuildEvent.Finished] or, when the build throws, [BuildEvent.Failed]. */
  fun executeTasksAndEmitEvents(project: Project, tasks: List<String>): Flow<BuildEvent> = channelFlow {
    val taskId = ExternalSystemTaskId.create(GradleProjectSystemUtil.GRADLE_SYSTEM_ID, ExternalSystemTaskType.EXECUTE_TASK, project)
    val settings = GradleProjectSystemUtil.getOrCreateGradleExecutionSettings(project)
    val listener = object : ExternalSystemTaskNotificationListener {
      override fun onTaskOutput(id: ExternalSystemTaskId, text: String, isStdOut: Boolean) {
        // trySend is used because this callback cannot suspend.
        trySend(BuildEvent.Output(text, isStdOut))
      }
    }
    val tokenSource = GradleConnector.newCancellationTokenSource()
    // Started undispatched so its finally is in place before the blocking build begins. Cancelling
    // the collector then stops Gradle through the token.
    val cancelWatcher = launch(start = CoroutineStart.UNDISPATCHED) {
      try {
        awaitCancellation()
      } finally {
        tokenSource.cancel()
      }
    }
    val result = try {
      // This call blocks the IO thread until the build ends. If the project has no base path,
      // requireNotNull throws inside the try, and the run ends as Failed.
      GradleExecutionHelper().execute(requireNotNull(project.basePath), settings, taskId, listener, tokenSource.token()) { connection ->
        val buildLauncher = connection.newBuild()
        GradleExecutionHelper.prepare(connection, buildLauncher, taskId, settings, listener)
        buildLauncher.forTasks(*tasks.toTypedArray()).run()
      }
      BuildEvent.Finished(true)
    } catch (e: Exception) {
      BuildEvent.Failed(e)
    }
    // Cancelling the watcher also runs its finally, which cancels the token of the build that has
    // already ended.
    cancelWatcher.cancel()
    send(result)
  }.buffer(Channel.UNLIMITED).flowOn(Dispatchers.IO)
}
