// Stand-in for the host's Gradle execution helper: a connection to the project's folder, whose build output goes to the listener; a failed
// build shows in the build output stand-in.
package org.jetbrains.plugins.gradle.service.execution

import com.android.sml.host.BuildOutput
import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import java.io.File
import org.gradle.tooling.BuildLauncher
import org.gradle.tooling.CancellationToken
import org.gradle.tooling.ProjectConnection
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

class GradleExecutionHelper {
  fun <T> execute(
    projectPath: String,
    settings: GradleExecutionSettings?,
    id: ExternalSystemTaskId,
    listener: ExternalSystemTaskNotificationListener,
    cancellationToken: CancellationToken?,
    f: (ProjectConnection) -> T,
  ): T = try {
    f(ProjectConnection(File(projectPath)))
  } catch (e: Exception) {
    // A failed build shows in the build output, with its quick fixes.
    runCatching { BuildOutput.failed(projectPath, GradleErrorContext(null, e.message)) }
    throw e
  }

  companion object {
    @JvmStatic fun prepare(
      connection: ProjectConnection,
      operation: BuildLauncher,
      id: ExternalSystemTaskId,
      settings: GradleExecutionSettings,
      listener: ExternalSystemTaskNotificationListener,
    ) {
      operation.output = { text, isStdOut -> listener.onTaskOutput(id, text, isStdOut) }
      // Each init script is written to a file that Gradle is told to run.
      val initScripts = settings.initScripts.flatMap { (name, script) ->
        listOf("--init-script", File.createTempFile(name, ".gradle").apply { deleteOnExit(); writeText(script) }.path)
      }
      operation.withArguments(settings.arguments + initScripts).setEnvironmentVariables(settings.env)
    }
  }
}
