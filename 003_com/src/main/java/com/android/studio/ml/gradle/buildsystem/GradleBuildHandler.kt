/*
 * Two tool handlers that take no arguments. One runs Gradle tasks and gathers the build's output
 * events; the other replays a recorded response.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.BuildEvent
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.flow.toList

/** Runs the space-separated Gradle [tasks] and answers with the build's output. */
class GradleBuildHandler(override val context: ToolContext, private val tasks: String) : ToolHandler {
  override val args = NoArgs

  override suspend fun handle(): Response {
    // Runs of spaces produce empty pieces, which are dropped; the whole event flow is collected
    // before answering.
    val events = GradleTaskExecutor().executeTasksAndEmitEvents(context.project, tasks.split(' ').filter { it.isNotEmpty() }).toList()
    val output = events.filterIsInstance<BuildEvent.Output>().joinToString("") { it.text }
    // The build counts as failed unless a successful Finished event arrived; the output is
    // returned in both cases.
    return if (events.any { it is BuildEvent.Finished && it.isSuccessful }) Response(output) else Response(output, "Gradle build failed")
  }
}

/** Shows an earlier build by its recorded [response]; builds nothing. */
class GradleBuildRestoredHandler(private val response: Response) : ToolHandler {
  override val args = NoArgs

  override suspend fun handle() = response
}
