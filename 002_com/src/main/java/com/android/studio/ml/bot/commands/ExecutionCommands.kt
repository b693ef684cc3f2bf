package com.android.studio.ml.bot.commands

import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.application.ApplicationManager

/** A group of slash commands that run here, each answering a [Result]. */
interface Commands

/** What a command that ran here answers: its [message], and whether it did what was asked. */
data class Result(val message: String, val success: Boolean = true)

/** Commands that start the project's run configurations. */
object ExecutionCommands : Commands {
  /**
   * Starts the run configuration named by [arguments] (the selected one when there are none) with the executor [executorId];
   * answers "[doing] <name>", or why nothing started, saying it could not [action].
   */
  fun run(environment: Environment, arguments: List<String>, executorId: String, doing: String, action: String): Result {
    val runManager = RunManager.getInstance(environment.project)
    val name = arguments.joinToString(" ")
    val settings = if (name.isEmpty()) runManager.selectedConfiguration else runManager.allSettings.firstOrNull { it.name == name }
    settings ?: return Result(if (name.isEmpty()) "No run configuration to $action" else "No run configuration named $name to $action", false)
    val executor = listOf(DefaultRunExecutor.getRunExecutorInstance(), DefaultDebugExecutor.getDebugExecutorInstance()).first { it.id == executorId }
    ApplicationManager.getApplication().invokeLater { ProgramRunnerUtil.executeConfiguration(settings, executor) }
    return Result("$doing ${settings.name}")
  }
}
