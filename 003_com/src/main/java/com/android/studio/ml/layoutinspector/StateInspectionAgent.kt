/*
 * Wraps another agent so that it gets a layout inspector state read query, built from a composable
 * name, its file name and a stack trace. The returned flow builds a fresh prompt from a bundle
 * message and checks the context sharing setting when the prompt carries files. It then re-emits
 * everything the wrapped agent produces.
 */
package com.android.studio.ml.layoutinspector

import com.android.studio.ml.StudioGeminiBundle
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import org.jetbrains.annotations.VisibleForTesting

/**
 * The tools set is used only to build the default inner agent, so a caller passing its own agent
 * decides that agent's tools.
 */
class StateInspectionAgent(
  @VisibleForTesting val composableFunctionName: String,
  @VisibleForTesting val fileName: String,
  @VisibleForTesting val stackTrace: String,
  private val tools: Set<Tool<*>>,
  private val agent: Agent = LlmAgent(tools = tools),
) : Agent {

  /**
   * The flag is read on every access, so toggling it takes effect without recreating the agent.
   */
  override val isEnabled: Boolean
    get() = StudioFlags.GEMINI_STATE_INSPECTION_AGENT.get()

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
  ): Flow<Content> = flow {
    // Nothing here runs until the returned flow is collected, and each collection rebuilds the
    // prompt and repeats the check.
    val query =
      StudioGeminiBundle.message(
        "layout.inspector.studio.bot.action.query",
        composableFunctionName,
        fileName,
        stackTrace,
      )
    val agentActionPromptBuilder =
      PromptBuilderImpl(context.project).apply { userMessage { text(query, emptyList()) } }
    val prompt = agentActionPromptBuilder.build()
    // Files count as context when any chunk reports files it used or when a context message holds
    // a file attached by the user.
    if (
      prompt.messages.any { chunk ->
        chunk.chunks.any { it.filesUsed.isNotEmpty() } ||
          (chunk as? Prompt.ContextMessage)?.files?.any {
            it.attachedByUser
          } == true
      }
    ) {
      // If any files are used in the prompt as context, then we must
      // ensure the user has allowed context sharing
      check(ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }

    // Delegation happens only after the check passes; a failed check throws IllegalStateException
    // inside the flow, so the collector gets the error and the inner agent never runs.
    emitAll(agent.run(context, model, prompt, runConfig))
  }
}
