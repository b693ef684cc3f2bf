// Stand-in for the Gradle tooling API: Gradle does not run here, so a build fails, saying whether the folder holds a Gradle build at all.
package org.gradle.tooling

import java.io.File

internal fun isGradleBuild(dir: File) =
  listOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts").any { File(dir, it).isFile }

object GradleConnector {
  @JvmStatic fun newCancellationTokenSource() = CancellationTokenSource()
}

class CancellationTokenSource {
  private val token = CancellationToken()
  fun token() = token
  fun cancel() { token.isCancellationRequested = true }
}

class CancellationToken {
  var isCancellationRequested = false
    internal set
}

class ProjectConnection internal constructor(private val dir: File) {
  fun newBuild() = BuildLauncher(dir)
}

class BuildLauncher internal constructor(private val dir: File) {
  internal var output: ((String, Boolean) -> Unit)? = null
  private var tasks = emptyList<String>()
  private var arguments = emptyList<String>()
  private var environment = emptyMap<String, String>()

  fun forTasks(vararg tasks: String) = apply { this.tasks = tasks.toList() }
  fun withArguments(arguments: List<String>) = apply { this.arguments = arguments }
  fun setEnvironmentVariables(environment: Map<String, String>) = apply { this.environment = environment }

  /**
   * Never runs a task: it passes one message line to output and then throws IllegalStateException,
   * unlike the tooling API, whose run() carries out the build and throws only when the build
   * fails.
   */
  fun run() {
    val message = if (isGradleBuild(dir)) "Gradle does not run in this host; not run: ${(tasks + arguments).joinToString(" ")}" +
      environment.keys.joinToString("") { " with $it=${environment[it]}" } else "No Gradle build in $dir"
    output?.invoke("$message\n", false)
    error(message)
  }
}
