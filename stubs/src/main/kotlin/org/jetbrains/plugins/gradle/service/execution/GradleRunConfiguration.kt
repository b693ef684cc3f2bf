// Stand-in for the host's Gradle run configuration: a run of Gradle tasks in a project folder, whose process is the build,
// configured by the Gradle task manager extensions (with the configuration's user data) and started through the Gradle
// execution helper (which does not run Gradle here, so the build ends failed, saying so).
package org.jetbrains.plugins.gradle.service.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ExecutionResult
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.Executor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.util.execution.ParametersListUtil
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.service.task.GradleTaskManagerExtension
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

open class GradleRunConfiguration(project: Project, factory: ConfigurationFactory?, name: String) :
  RunConfigurationBase<Any>(project, factory, name) {
  private val settings = ExternalSystemTaskExecutionSettings()
  private var runAsTest = false

  fun getSettings() = settings
  fun setRunAsTest(value: Boolean) { runAsTest = value }
  fun isRunAsTest() = runAsTest

  override fun getState(executor: Executor, environment: ExecutionEnvironment) = RunProfileState { _, _ ->
    val folder = settings.externalProjectPath ?: project.basePath!!
    val arguments = ParametersListUtil.parse(settings.scriptParameters ?: "")
    val execution = GradleExecutionSettings().also { copyUserDataTo(it) }
    ExecutionResult(GradleBuildProcessHandler(project, folder, settings.taskNames + arguments, execution), ConsoleViewImpl(project, true))
  }
}

/** A build of [tasks] in [folder]; its output is the process's, and it ends with 0 when the build passes, else 1. */
open class GradleBuildProcessHandler(
  private val project: Project,
  private val folder: String,
  private val tasks: List<String>,
  private val settings: GradleExecutionSettings = GradleExecutionSettings(),
) : ProcessHandler() {
  override fun startNotify() {
    super.startNotify()
    ApplicationManager.getApplication().executeOnPooledThread { notifyProcessTerminated(buildFinished(build())) }
  }

  private fun build(): Int {
    notifyTextAvailable("Gradle: ${tasks.joinToString(" ")} in $folder\n", ProcessOutputTypes.SYSTEM)
    val id = ExternalSystemTaskId.create(ProjectSystemId("GRADLE"), ExternalSystemTaskType.EXECUTE_TASK, project)
    val output = object : ExternalSystemTaskNotificationListener {
      override fun onTaskOutput(id: ExternalSystemTaskId, text: String, isStdOut: Boolean) =
        notifyTextAvailable(text, if (isStdOut) ProcessOutputTypes.STDOUT else ProcessOutputTypes.STDERR)
    }
    return runCatching {
      GradleTaskManagerExtension.EP_NAME.extensionList.forEach { it.configureTasks(folder, id, settings, null) }
      GradleExecutionHelper().execute(folder, settings, id, output, null) { connection ->
        val launcher = connection.newBuild().forTasks(*tasks.toTypedArray())
        GradleExecutionHelper.prepare(connection, launcher, id, settings, output)
        launcher.run()
      }
    }.fold({ 0 }, { notifyTextAvailable("Build failed\n", ProcessOutputTypes.STDERR); 1 })
  }

  /** The process's exit code once the build ended with [exitCode]: the build's own, unless a step follows it. */
  protected open fun buildFinished(exitCode: Int) = exitCode

  override fun destroyProcessImpl() = notifyProcessTerminated(1)
}
