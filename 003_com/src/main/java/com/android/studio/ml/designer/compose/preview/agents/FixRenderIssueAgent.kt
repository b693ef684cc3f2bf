/*
 * Builds a prompt that asks the model to fix render issues in a Compose preview, then runs it
 * through the LlmAgent base class. run swaps the incoming prompt for the result of buildPrompt and
 * always uses its own call limit. buildPrompt copies the earlier prompt, then appends one user
 * message. That message holds the persona, the task, the details of each issue, and a hint chosen
 * from the first issue's throwable. Before returning, it refuses any prompt that uses files as
 * context unless context sharing is allowed for the project.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.rendering.errors.ComposeRenderErrorContributor
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.project.Project

import kotlinx.coroutines.flow.Flow

/**
 * Asks the model to fix the given render issues of a Composable preview.
 *
 * The existing prompt is kept and a message describing the issues is appended to it.
 */
class FixRenderIssueAgent(
  private val project: Project,
  private val issues: List<Issue>,
  tools: Set<Tool<*>>
) : LlmAgent(tools = tools) {

  /**
   * The caller's prompt is passed through buildPrompt rather than used directly. The caller's
   * runConfig is not forwarded; a new RunConfig built from MAX_LLM_CALLS takes its place.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
  ): Flow<Content> {
    return super.run(
      context,
      model,
      buildPrompt(prompt),
      RunConfig(MAX_LLM_CALLS)
    )
  }

  /**
   * A null existingPrompt gives a prompt that holds only the new user message. Otherwise the new
   * message comes after everything copied from the old prompt.
   */
  internal fun buildPrompt(existingPrompt: Prompt?): Prompt {
    val builder = PromptBuilderImpl(project)
    // Both the messages and the function declarations of the earlier prompt are carried over, so
    // the model keeps the same conversation and callable functions.
    if (existingPrompt != null) {
      builder.addAll(existingPrompt)
      builder.addAllFunctions(existingPrompt.functions)
    }

    builder.userMessage {
      text(
        """
            |
            |Persona
            |
            |You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.
          """.trimMargin(),
        emptyList()
      )
      text(INITIAL_PROMPT, emptyList())
      text("Fix the following render issue. This is the input with the list of issues:", emptyList())
      // Issues are numbered from one, so the second issue is headed "## Issue 2". A blank
      // description adds nothing, and a null throwable leaves an empty stack trace line. The raw
      // string is not trimmed, so the indentation of its continuation lines is part of the text.
      issues.forEachIndexed {  index, issue ->
        val description = if (issue.description.isBlank()) "" else "${issue.description}"
        val throwableStacktrace = issue.throwable?.stackTraceToString() ?: ""
        text(
          """## Issue ${index + 1}
              ${issue.summary}${description}
              ${throwableStacktrace}
              ${issue.source.displayText}
            """,
          emptyList()
        )
      }
      // Only the first issue selects a hint. For example, with issues [class cast, ViewModel],
      // only the class cast hint is added. An empty list adds no hint at all.
      if (issues.isNotEmpty()) {
        // Use the first issue instruction for now
        val promptInstructions = getAdditionalPromptInstructions(issues.first())
        if (promptInstructions.isNotEmpty()) {
          text("Here are some specific instructions to help you solve this specific issue:  $promptInstructions", emptyList())
        }
      }
    }

    val prompt = builder.build()
    // Prompts that use files as context require the user to have allowed context sharing.
    val usedAnyFiles = prompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() } ||
        (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
    }
    // The check runs after the prompt is built, so callers must check the setting first to avoid
    // this exception.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      throw IllegalStateException(
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      )
    }
    return prompt
  }

  /**
   * The checks run in a fixed order: ViewModel, then CompositionLocal, then ClassCastException,
   * and the first match wins. A null throwable or no match yields an empty string, which
   * buildPrompt skips.
   */
  private fun getAdditionalPromptInstructions(issue: Issue): String {
    return  if (ComposeRenderErrorContributor.isViewModelThrowable(issue.throwable)) {
      VIEW_MODEL_HINT
    } else if (ComposeRenderErrorContributor.isCompositionLocalThrowable(issue.throwable)) {
      COMPOSITION_LOCAL_NOT_FOUND_HINT
    } else if (ComposeRenderErrorContributor.isClassCastException(issue.throwable)) {
      CLASS_CAST_EXCEPTION_HINT
    } else {""}
  }

  companion object {
    /**
     * This is the call limit that run places on each invocation, whatever RunConfig the caller
     * supplied.
     */
    private const val MAX_LLM_CALLS = 40

    /**
     * Unlike INITIAL_PROMPT, the hint strings are not trimmed, so their leading indentation
     * reaches the model unchanged.
     */
    private val VIEW_MODEL_HINT = """
      This appears to be a ViewModel-related error, as Previews cannot instantiate them directly.
      A common solution is to refactor the Composable to accept state parameters directly, instead
      of the whole ViewModel instance.
      Alternatively, consider mocking the ViewModel or providing a custom factory for the Preview.
      """
    private val CLASS_CAST_EXCEPTION_HINT = """
      To resolve this error and ensure the resilience of the Composables across both preview and
      runtime environments, the recommended practice is to avoid direct casting. Instead, you
      should implement a safe, recursive findActivity() extension function. This function is
      designed to properly traverse the Context hierarchy, returning the actual Activity when
      present or safely yielding null when running in a preview. This allows you to interact
      with the Activity using the safe-call operator ?., thereby preventing rendering errors
      and maintaining a smooth development workflow.
      """
    private val COMPOSITION_LOCAL_NOT_FOUND_HINT = """
      This error is not a bug in the Compose framework; it is an intentional "fail-fast" mechanism.
      Here's the background you need to know:
      * Purpose of CompositionLocal: It's a way to pass data down the composable tree implicitly,
      without having to pass it as a parameter to every single composable.
      * Creation: When a CompositionLocal is created (e.g., with staticCompositionLocalOf), it
      requires a defaultFactory lambda. This lambda is only executed if a composable tries to access
       the local's value (via .current) but no value has been provided by an ancestor in the tree.
      * The Crash: For essential services that have no sensible default (like theme colors or screen
      density), the standard practice is to make this defaultFactory throw an IllegalStateException.
      The error is always solved by wrapping the composable (or one of its ancestors) in the correct
       CompositionLocalProvider composable, which provides a value for that specific
       CompositionLocal.
      """

    /**
     * Trimmed with trimIndent, this text is added right after the persona and before the list of
     * issues.
     */
    private val INITIAL_PROMPT = """
      Your task is to act as a pair programmer and fix render issues in a Composable function.
      You will be given the relevant code and a list of render issues from Android Studio.
      Your goal is to provide a corrected version of the code that resolves these issues and
      renders correctly in the Android Studio Preview. Please provide the corrected code and add
      comments explaining the changes you made.

      Do not ask which file the error is in; instead use any information from the stack trace
      or which file the user is currently active in to find this information out.

      Try to not ask any clarifying questions but instead act as a detective to figure out the
      cause of the problem yourself.
      DO NOT change any code that is not directly part of the fix even if it would make the code
      cleaner or better!
    """.trimIndent()
  }
}
