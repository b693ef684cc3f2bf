// Stand-in for the host's Android process handlers, of an app run and of an app run under the debugger: each builds the module with
// Gradle, then installs and starts the app on a connected device. No device is connected here, so that step fails, saying so.
package com.android.tools.idea.execution.common.processhandler

import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.service.execution.GradleBuildProcessHandler

sealed class DeviceAppProcessHandler(project: Project, private val module: Module, task: String) :
  GradleBuildProcessHandler(project, project.basePath!!, listOf(task)) {
  override fun buildFinished(exitCode: Int): Int {
    if (exitCode != 0) return exitCode
    notifyTextAvailable("No connected device to install ${module.name} on\n", ProcessOutputTypes.STDERR)
    return 1
  }
}

class AndroidProcessHandler(project: Project, module: Module, task: String) : DeviceAppProcessHandler(project, module, task)

class AndroidRemoteDebugProcessHandler(project: Project, module: Module, task: String) : DeviceAppProcessHandler(project, module, task)
