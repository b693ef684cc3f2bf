package com.android.studio.ml.deploy

import com.google.aiplugin.agents.Response
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** A step's result: its value, or the tool's error response saying why there is none. */
class ValueOrError<T> private constructor(val value: T?, val error: Response?) {
  constructor(value: T) : this(value, null)
  constructor(error: String) : this(null, Response(error = error))
}

/** The project's module named [name]: the one named so exactly, else the first that [fuzzyMatchName] accepts. */
fun fuzzyFindModule(project: Project, name: String): Module? {
  val modules = ModuleManager.getInstance(project).modules
  return modules.firstOrNull { normalizedName(it.name) == normalizedName(name) } ?: modules.firstOrNull { fuzzyMatchName(it, name) }
}

/**
 * Whether [name] names [module], ignoring case, spaces, underscores and dashes, with ':' read as '.': "app", ":app" and
 * "my project.app" all name the module "My_Project.app", as the module names its Gradle project's path after the project's name.
 */
fun fuzzyMatchName(module: Module, name: String): Boolean {
  val actual = normalizedName(module.name)
  val wanted = normalizedName(name)
  return wanted.isNotEmpty() && (actual == wanted || actual.endsWith(".$wanted") || wanted.endsWith(".$actual"))
}

private fun normalizedName(name: String) = name.lowercase().replace(':', '.').filterNot { it == ' ' || it == '_' || it == '-' }.trim('.')

/** Answers [cont] when the run's process ends: its exit code, with the end of its output when it failed. */
fun handleRun(cont: CancellableContinuation<Response>, processHandler: ProcessHandler) = awaitEnd(cont, processHandler, "The app's run")

/** As [handleRun], for a run under the debugger in [project]. */
fun handleDebug(cont: CancellableContinuation<Response>, project: Project, processHandler: ProcessHandler) =
  awaitEnd(cont, processHandler, "The app's debug run in ${project.name}")

private fun awaitEnd(cont: CancellableContinuation<Response>, processHandler: ProcessHandler, what: String) {
  val output = StringBuffer()
  processHandler.addProcessListener(object : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) { output.append(event.text) }

    override fun processTerminated(event: ProcessEvent) {
      if (!cont.isActive) return
      cont.resume(
        if (event.exitCode == 0) Response(status = "$what finished with exit code 0.")
        else Response(error = "$what failed with exit code ${event.exitCode}:\n${output.toString().trim().takeLast(4000)}")
      )
    }
  })
}
