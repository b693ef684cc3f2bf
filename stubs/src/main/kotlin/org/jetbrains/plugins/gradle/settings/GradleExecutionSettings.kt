// Stand-in for the host's Gradle execution settings: a run's user data, command-line arguments, init scripts and environment.
package org.jetbrains.plugins.gradle.settings

import com.intellij.openapi.util.UserDataHolderBase

class GradleExecutionSettings : UserDataHolderBase() {
  val arguments = mutableListOf<String>()
  /** Init scripts by name: their text. */
  val initScripts = linkedMapOf<String, String>()
  val env = linkedMapOf<String, String>()

  fun withArgument(argument: String) = apply { arguments += argument }
  fun addInitScript(name: String, script: String) { initScripts[name] = script }
  fun addEnvironmentVariable(name: String, value: String) { env[name] = value }
}
