/*
 * Forwards IDE run lifecycle events to the journeys editor view model, but only for run
 * configurations that the token matches to this listener's file and module. A scheduled start
 * calls onRunStarted. A start that never happens and a terminated process both call onRunFinished,
 * so the model sees a finish on either path. Each model call is launched in workerScope, so the
 * listener returns without waiting for it.
 */
package com.android.studio.ml.journeys

import com.android.studio.ml.journeys.run.JourneysRunToken
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.intellij.execution.ExecutionListener
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A custom execution listener (wrapper) to notify a view model of a run execution. The
 * execution listener and its events are scoped to a specific [JourneysRunToken] and
 * [RunConfiguration].
 */
class JourneysExecutionListener(
  private val file: VirtualFile,
  private val module: Module,
  private val model: JourneysEditorViewModel,
  private val workerScope: CoroutineScope,
  private val token: JourneysRunToken<AndroidProjectSystem>,
): ExecutionListener {
  override fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {
    // Events without runner settings have no configuration to match, so they are ignored.
    val runConfig = env.runnerAndConfigurationSettings?.configuration ?: return
    if (token.isRunConfigurationForJourneyFile(runConfig, file, module)) {
      workerScope.launch {
        model.onRunStarted()
      }
    }
  }

  /**
   * A run that was scheduled but failed to start still has to be marked finished here.
   */
  override fun processNotStarted(executorId: String, env: ExecutionEnvironment) {
    val runConfig = env.runnerAndConfigurationSettings?.configuration ?: return
    if (token.isRunConfigurationForJourneyFile(runConfig, file, module)) {
      workerScope.launch {
        model.onRunFinished()
      }
    }
  }

  override fun processTerminated(
    executorId: String,
    env: ExecutionEnvironment,
    handler: ProcessHandler,
    exitCode: Int,
  ) {
    // The exit code is not read, so successful and failed runs end the same way.
    val runConfig = env.runnerAndConfigurationSettings?.configuration ?: return
    if (token.isRunConfigurationForJourneyFile(runConfig, file, module)) {
      workerScope.launch {
        model.onRunFinished()
      }
    }
  }
}
