// Stand-in for the host's Android app run configuration: what to launch in which module. Its run builds the module's debug APK with
// Gradle, then installs it on a connected device; no device is connected here, so a run that gets past the build ends there.
package com.android.tools.idea.run

import com.android.tools.idea.execution.common.processhandler.AndroidProcessHandler
import com.android.tools.idea.execution.common.processhandler.AndroidRemoteDebugProcessHandler
import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.ExecutionResult
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.android.tools.idea.logcat.LogcatConsoleFilterProvider
import com.intellij.execution.ExecutionException
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class AndroidRunConfiguration(project: Project, factory: ConfigurationFactory) : RunConfigurationBase<Any>(project, factory, "app") {
  /** The launch: "default_activity", "specific_activity", "launch_deep_link" or "do_nothing". */
  @JvmField var MODE = "default_activity"
  var module: Module? = null
  val modules: List<Module> get() = listOfNotNull(module)
  var launchActivityName: String? = null
    private set
  private var launchUrl: String? = null

  fun setLaunchActivity(name: String) { launchActivityName = name }
  fun setLaunchUrl(url: String) { launchUrl = url }
  fun isLaunchUrl(url: String?) = url == launchUrl

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    val module = module ?: throw ExecutionException("No module is chosen for '$name'")
    val task = module.name.removePrefix(project.name).replace('.', ':') + ":assembleDebug"
    return RunProfileState { _, _ ->
      val console = ConsoleViewImpl(project, true)
      // The app's output reaches the run console as logcat's, so logcat's filters read it.
      console.editor.let { editor -> LogcatConsoleFilterProvider.EP_NAME.extensionList.forEach { console.addMessageFilter(it.create(editor)) } }
      val handler = if (executor.id == DefaultDebugExecutor.EXECUTOR_ID) AndroidRemoteDebugProcessHandler(project, module, task) else AndroidProcessHandler(project, module, task)
      ExecutionResult(handler, console)
    }
  }
}

class AndroidRunConfigurationType : ConfigurationType {
  val factory = object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = AndroidRunConfiguration(project, this)
  }

  override fun getDisplayName() = "Android App"
  override fun getId() = "AndroidRunConfigurationType"
  override fun getConfigurationFactories() = arrayOf<ConfigurationFactory>(factory)

  companion object {
    @JvmStatic fun getInstance() = ConfigurationTypeUtil.findConfigurationType(AndroidRunConfigurationType::class.java)
  }
}
