/*
 * Deploys an Android app for an agent tool request by finding or creating a matching run
 * configuration and launching it in run or debug mode. handle checks the Gradle sync state,
 * resolves settings through chooseOrCreateRunnerAndConfigSettings and matchRunConfig, marks them
 * as selected, looks up an executor and a runner, builds an ExecutionEnvironment and passes it to
 * execute. execute switches to the EDT, starts the runner under a timeout and suspends until the
 * runner's callback reports that the process started or did not start. The problems checked for
 * along the way come back as Response errors.
 */
package com.android.studio.ml.deploy

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.run.AndroidRunConfiguration
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.application.EDT
import com.android.tools.idea.execution.common.processhandler.AndroidProcessHandler
import com.android.tools.idea.execution.common.processhandler.AndroidRemoteDebugProcessHandler
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handler for deploying the selected deploy tool request from the agent.
 * @param context The environment to use.
 * @param args The arguments to the tool.
 */
class DeployToolHandler(override val context: ToolContext, override val args: DeployToolArgs) :
  ToolHandler {

  /**
   * The time limit in minutes to wait for the deploy before the tool returns with a timeout.
   */
  private val executionTimeoutMinutes: Long = 5

  // Returns a response representing the success or failure of the run configuration.
  override suspend fun handle(): Response {
    val runManager = RunManager.getInstance(context.project)
    val syncManager = ProjectSystemUtil.getProjectSystem(context.project).syncManager
    // Deploying is refused while the project still needs a sync or is syncing, and the caller gets
    // an error asking it to retry later.
    if (syncManager.isSyncNeeded()) return Response(error = "Gradle sync needed for this project.")
    if (syncManager.isSyncInProgress())
      return Response(error = "Gradle sync in process. Wait until sync is completed and retry")
    val selectedConfigSetting: ValueOrError<RunnerAndConfigurationSettings> =
      chooseOrCreateRunnerAndConfigSettings(runManager)
    // The two `!!` reads of value below depend on this early return, so value must be set whenever
    // error is null.
    if (selectedConfigSetting.error != null) {
      return selectedConfigSetting.error
    }
    runManager.selectedConfiguration = selectedConfigSetting.value
    val selectedConfig: RunConfiguration = selectedConfigSetting.value!!.configuration

    // The when covers DeployMode.RUN and DEBUG with no else branch, so each mode maps to the
    // platform's default executor for that mode.
    val executor: Executor? =
      when (args.deployMode) {
        DeployMode.RUN -> DefaultRunExecutor.getRunExecutorInstance()
        DeployMode.DEBUG -> DefaultDebugExecutor.getDebugExecutorInstance()
      }
    if (executor == null)
      return Response(error = "Default '" + args.deployMode + "' executor not found.")

    // getRunner looks for a runner that can run this configuration with the executor's id; null
    // means no registered runner accepts the pair.
    val runner = ProgramRunner.getRunner(executor.id, selectedConfig)
    if (runner == null) return Response(error = "Cannot find runner for " + selectedConfig.name)

    // The environment is built from the full settings rather than just the configuration, so it
    // carries the settings chosen above.
    val environment =
      ExecutionEnvironmentBuilder.create(executor, selectedConfigSetting.value!!).build()
    return execute(runner, environment, executionTimeoutMinutes)
  }

  /**
   * For the given deploy arguments, choose an already existing run configuration that matches, if
   * there is one, otherwise create a new configuration.
   */
  fun chooseOrCreateRunnerAndConfigSettings(
    runManager: RunManager
  ): ValueOrError<RunnerAndConfigurationSettings> {

    // The first matching settings in RunManager's list win, so when several configurations match,
    // the earliest listed one is reused.
    val matchedConfig: RunnerAndConfigurationSettings? =
      runManager.allSettings.firstOrNull { matchRunConfig(it.configuration, args) }
    if (matchedConfig == null) {
      // When nothing matches, a new Android run configuration is created for the module named in
      // args; an unresolved module name becomes an error instead.
      val module = fuzzyFindModule(context.project, args.module)
      if (module == null) return ValueOrError("Module ${args.module} not found.")
      return ValueOrError(runManager.createAndroidRunConfig(args, module))
    }
    return ValueOrError(matchedConfig)
  }

  /**
   * Only ANDROID_APP requests can match, and only against an AndroidRunConfiguration that
   * androidRunConfigMatches accepts. Any other type returns false, so the caller always creates a
   * new configuration for it.
   */
  fun matchRunConfig(runConfig: RunConfiguration, args: DeployToolArgs): Boolean {
    when (args.type) {
      Type.ANDROID_APP ->
        return runConfig is AndroidRunConfiguration && androidRunConfigMatches(runConfig, args)
      else -> return false
    }
  }

  fun chooseOrCreateAndroidWatchFaceConfig(
    runManager: RunManager,
    args: DeployToolArgs,
  ): RunConfiguration? {
    return null
  }

  /**
   * Executes the given [runner] with the given [environment] under timeout given by
   * [timeoutMinutes]. Returns output to be consumed by the tool.
   */
  private suspend fun execute(
    runner: ProgramRunner<*>,
    environment: ExecutionEnvironment,
    timeoutMinutes: Long,
  ): Response =
    withContext(Dispatchers.EDT) {
      // Minutes are converted to milliseconds, so 5 becomes 5 * 60 * 1000 = 300000 ms. On expiry
      // withTimeoutOrNull cancels the wait and yields null, which the elvis turns into the timeout
      // Response.
      withTimeoutOrNull(timeoutMinutes * 60 * 1000) {
        suspendCancellableCoroutine { continuation ->
          try {
            runner.execute(
              environment,
              object : ProgramRunner.Callback {
                override fun processStarted(descriptor: RunContentDescriptor?) {
                  // Callbacks that arrive after the timeout has cancelled the wait are ignored, so
                  // the coroutine is never resumed twice.
                  if (!continuation.isActive) {
                    return
                  }
                  if (descriptor == null) {
                    continuation.resume(Response(error = "runDescriptor = null"))
                    return
                  }
                  val processHandler = descriptor.processHandler
                  if (processHandler == null) {
                    continuation.resume(Response(error = "processHandler = null"))
                    return
                  }

                  // handleRun and handleDebug receive the continuation, so for these two handler
                  // types the final Response comes from them rather than from this callback.
                  when (processHandler) {
                    // Determine which out of the set of possible ProcessHandlers that RunConfigs
                    // produce this Descriptor is based on, and call the appropriate handler.
                    is AndroidProcessHandler -> {
                      handleRun(continuation, processHandler)
                    }
                    is AndroidRemoteDebugProcessHandler -> {
                      val project = environment.project
                      handleDebug(continuation, project, processHandler)
                    }
                    else -> {
                      continuation.resume(
                        Response(error = "The run configuration did not start an Android process.")
                      )
                    }
                  }
                }

                // The runner calls this when no process was launched. The error text points the
                // caller at the build steps.
                override fun processNotStarted() {
                  continuation.resume(
                    Response(error = "Process was not started. There is likely error from build steps.")
                  )
                }
              },
            )
          } catch (e: Exception) {
            // Exceptions thrown synchronously by runner.execute become an error Response; a
            // missing message turns into the text "null".
            continuation.resume(Response(error = e.message.toString()))
          }
        }
      } ?: Response(error = "Deploy timed out after $timeoutMinutes minutes.")
    }
}
