package com.android.studio.ml.gradle.updatedeps

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * An [Agent] that autonomously updates project dependencies and verifies the build.
 *
 * This agent operates in two stages:
 * 1. **Initial Update:** It first delegates to the [UpdateDepsRefactoringTool] to update the
 *    project's dependencies.
 * 2. **Build and Fix:** Upon a successful update, it switches to an internal [LlmAgent]
 *    to autonomously build the project, fix compilation errors by editing source code,
 *    and sync the project.
 *
 * @property updateDepsContinuation The continuation handed to the [UpdateDepsRefactoringTool].
 * @property tools A set of tools to be made available to the agent.
 */
class AutonomousUpgradeAgent(
    val updateDepsContinuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation,
    private val tools: Set<Tool<*>>,
) : Agent {
  override val isEnabled = true

  // Agent for the second stage, which builds the project after the initial refactoring.
  private val llmAgent by lazy { LlmAgent(tools + ReleaseNotesTool()) }

  // Ensures the initial dependency refactoring stage runs only once.
  private val hasRunInitialUpgrade = AtomicBoolean(false)

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
  ): Flow<Content> = flow {
    // The flag flips when the returned flow is first collected, not when run is called, and
    // compareAndSet lets only one collector take the initial path. It flips even if the update
    // then fails, so every later run goes to llmAgent.
    if (hasRunInitialUpgrade.compareAndSet(false, true)) {
      // First run: execute the initial refactoring tool to update build files.
      emitAll(initialAgentRun(context, model, runConfig))
    } else {
      // Subsequent runs: delegate to the llmAgent to build and iterate on fixes.
      emitAll(llmAgent.run(context, model, prompt, runConfig))
    }
  }

  /**
   * Executes the initial refactoring stage of the agent's lifecycle.
   *
   * This function directly invokes the [UpdateDepsRefactoringTool]. If the refactoring
   * completes without an error, it triggers the second stage, [run]. Otherwise the agent stops.
   *
   * @param context The invocation context.
   * @param model The language model to use.
   * @param runConfig The configuration for the run.
   * @return A [Flow] of [Content] representing the progress of the initial refactoring.
   */
  private fun initialAgentRun(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
  ): Flow<Content> = flow {
    // The callback sets this while the inner flow is being collected, so it is final by the time
    // emitAll returns and is read below.
    var refactoringResponse: String? = null
    // Capture the payload from the refactoring tool to pass to the next agent.
    emitAll(runRefactoringTool(context) { refactoringResponse = it })

    // If the refactoring didn't produce a response, it failed.
    val updatedDependencies = refactoringResponse
    // Null means the tool reported an error. A success with no status text still passes an empty
    // string and continues.
    if (updatedDependencies == null) {
      emit(Content.TextContent("The initial dependency update failed, so the agent cannot proceed."))
      return@flow
    }

    // Pass the result of the initial update to the main run function.
    emitAll(run(context, model, runConfig, updatedDependencies))
  }

  /**
   * Invokes the [UpdateDepsRefactoringTool] and handles its result.
   *
   * @param context The invocation context.
   * @param onSuccess A callback function to be invoked with the tool's success payload.
   * @return A [Flow] of [Content] representing the tool's execution.
   */
  private fun runRefactoringTool(
    context: InvocationContext,
    onSuccess: (String) -> Unit,
  ): Flow<Content> = flow {
    // A fresh tool instance is used on each call, but this path runs once per agent because of
    // hasRunInitialUpgrade.
    val tool = UpdateDepsRefactoringTool()
    // The continuation goes into the tool context before createHandler, so the handler is built
    // with it available. The tool takes NoArgs, so the context is its only input.
    val toolContext = ToolContext.create(context.project, context).apply {
      // Provide the continuation to the tool.
      customContext.putUserData(
        UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY,
        updateDepsContinuation,
      )
    }
    val handler = tool.createHandler(toolContext, NoArgs)

    // The call is emitted before the handler runs, and the response below reuses this same object
    // so the two can be paired.
    val functionCall = Content.FunctionCall(tool.name, emptyMap(), tool, handler)
    emit(functionCall)

    // A thrown exception becomes an error Response, so a function-call response is still emitted
    // and the flow does not end with an exception.
    val response = try {
      handler.handle()
    } catch (e: Exception) {
      Response(error = e.message ?: e.toString())
    }
    // The response text falls back from status to error text and then to an empty string when
    // neither is set.
    val status = response.status ?: response.error ?: ""
    emit(
      Content.FunctionCallResponse(
        call = functionCall,
        response = status,
      )
    )
    // If the tool did not return an error, consider it a success.
    if (response.error == null) {
      onSuccess(status)
    }
  }

  /**
   * The second stage of the agent's lifecycle, which executes the full build-and-fix loop.
   *
   * This function is called after a successful initial update. It emits an informational
   * message and then executes the internal [LlmAgent] with a prompt that instructs the
   * agent to build the project, fix errors, and sync the IDE until the build succeeds or
   * the iteration limit is reached.
   *
   * @param context The invocation context.
   * @param model The language model to use.
   * @param runConfig The configuration for the run.
   * @param updatedDependencies The summary of changes from the initial update, to be included in the prompt.
   * @return A [Flow] of [Content] representing the progress of the build-and-fix loop.
   */
  fun run(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    updatedDependencies: String,
  ): Flow<Content> = flow {
    // The trailing blank lines separate this notice from the agent output that follows.
    emit(Content.TextContent("Updated project; now verifying if it builds.\n\n"))
    val prompt = createInitialPrompt(context, updatedDependencies)
    // This is the same lazily created llmAgent that later runs use, so its tool set is fixed on
    // first use.
    emitAll(llmAgent.run(context, model, prompt, runConfig))
  }

  /** Creates the initial prompt for the agent. */
  private fun createInitialPrompt(context: InvocationContext, updatedDependencies: String): Prompt {
    val project = context.project
    val builder = PromptBuilderImpl(project)
    builder.userMessage {
      // trimMargin strips only lines that start with '|'. Lines of updatedDependencies after its
      // first line have no margin and are kept as they are.
      text("""
              |# Primary Objective:
              |Adapt the project's source code to be compatible with the updated
              |dependencies.
              |
              |I have updated the following dependencies in my project:
              |$updatedDependencies
              |
              |## Task Workflow:
              |1.  Use the `gradle build` tool to verify if the project compiles.
              |2.  If the build fails with compilation errors, use the 'release_notes'
              |    tool to investigate dependency changes that could be the cause.
              |    Use this information to attempt a fix.
              |3.  Repeat this build-and-fix process until the project builds
              |    successfully.
              |4.  After a successful build, invoke the `gradle sync` tool to
              |    synchronize the IDE, report the final result of the sync,
              |    and stop.
              |5.  If all build issues cannot be fixed after 15 iterations,
              |    summarize the remaining issues and stop. Do not trigger a sync.
              |
              |## Core Mandates:
              |-   **API Adaptation:** When fixing compilation errors, your priority
              |    is to adapt the source code to use the new APIs. Do not simply
              |    remove functionality to make the app compile. First, analyze
              |    what has changed in the library to cause the failure, then
              |    implement the ideal solution using the newer APIs while
              |    preserving all existing functionality.
              |
              |-   **Release Notes:** If you want to find the changes in API of
              |    the updated dependencies, you can call the 'release_notes'
              |    tool to request for any release note documentation for the
              |    libraries whose update might have caused the build to fail.
              |
              |-   **Style & Structure:** Mimic the style (formatting, naming),
              |    structure, framework choices, and architectural patterns of
              |    existing code in the project.
              |
              |-   **Conventions:** Rigorously adhere to existing project conventions
              |    when reading or modifying code. Analyze surrounding code, tests,
              |    and configuration first.
              |
              |-   **Task Completion Signal:** Sending text content without a function
              |    call is interpreted as the final output and completes the task.
              |
              |-   **Autonomy:** Do not interrupt the process to ask for clarifying
              |    questions. You must proceed autonomously with the best available
              |    information.
      """.trimMargin(), emptyList())
    }
    val prompt = builder.build()

    // This checks every message the builder produced, not just the text above. It counts chunk
    // files and files attached by the user.
    val files = prompt.messages.any { message ->
      message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
      (message is Prompt.ContextMessage && message.files.any { file -> file.attachedByUser })
    }

    // Context sharing is checked only when files are used. If files are used and sharing is off,
    // check throws IllegalStateException instead of returning a prompt.
    check(!files || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    return prompt
  }
}
