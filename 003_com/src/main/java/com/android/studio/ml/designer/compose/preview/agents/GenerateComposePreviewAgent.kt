/*
 * Asks a language model to write Compose `@Preview` functions for the named composables in one
 * source file. `run` builds its own two-part user prompt and does not use the incoming `prompt` or
 * `runConfig`. The first part states the task and passes `sourceFile` with it, and the second
 * gives advisory verification steps with no files. If any message uses files, project context
 * sharing must be allowed, or the call throws before the model is reached. It then returns the
 * content flow from a new `LlmAgent` built on the given tools.
 */
package com.android.studio.ml.designer.compose.preview.agents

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
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow

/**
 * `sourceFile` is both named in the prompt text and passed with it, `composableFunctionNames` is
 * joined into the task text, and `tools` go unchanged to the inner `LlmAgent`.
 */
class GenerateComposePreviewAgent(
  val sourceFile: VirtualFile,
  private val composableFunctionNames: List<String>,
  private val tools: Set<Tool<*>>,
) : Agent {

  /**
   * This is a constant, so the agent never reports itself as disabled.
   */
  override val isEnabled = true

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig
  ): Flow<Content> {
    // This local `prompt` shadows the parameter, so every later use in `run` refers to the built
    // prompt.
    val prompt = PromptBuilderImpl(context.project).apply {
      userMessage {
        // For names ["Card", "List"], `pluralize` with a count of 2 gives "functions" and
        // `joinToString` gives "Card, List". With a single name, the text says "function".
        text(
          """
          You are an expert android developer specialized in Jetpack Compose.

          Create a `@Preview` Composable function for the each of the specified Composable function(s) in the
          ${sourceFile.name} file:
          `${StringUtil.pluralize("function", composableFunctionNames.size)}`:
          `${composableFunctionNames.joinToString()}`.

          Do not generate a preview if one already exists for the specified Composable method.
          Inform the user and ask them if they want to generate it anyway.

          Use existing sample data from the project to generate parameters. To find sample data,
          look for any variables or files containing "sample", "example", "fake", or "mock" in their
          names. You can also look at data used by other previews. Only use the sample data if it
          seems appropriate. If there is existing sample data, but none that is appropriate for the
          preview, add appropriate sample data for the preview.

          If a specified Composable method has a `ViewModel` parameter, extract a new `@Composable`
          method that takes the `ViewModel`'s state variables as parameters. The original Composable
          method must use the extracted one. Use the new method to create the preview. Only add
          parameters for the variables that are being used in the original Composable method.

          **Constraints:**
            * Modify **only** the code necessary to achieve the user's requested change.
            * **Do not** make unrelated changes, refactor code unnecessarily, nor alter existing code formatting/style.
            * **Do not** add comments unless absolutely necessary to explain a particularly complex modification.
        """
            .trimIndent(),
          listOf(sourceFile)
        )
        // The string is not trimmed, so its leading newline and indentation reach the model as
        // written. The tool names it recommends are plain text to the model.
        text(
          """
### OPTIONAL, ADVISORY GUIDELINES for verifying changes

After you've made all necessary changes in the code, you need to verify these changes.

The following checks, tool calls and their order are **recommendations and not rules**. Treat this section as a set of suggested **DEFAULT BEHAVIORS**.

**Your independent, contextual reasoning is the ABSOLUTE FINAL AUTHORITY.** If you perceive that following any suggestions below would result in an unnecessary, less effective or less helpful behaviour for the user experience, you are **EXPLICITLY COMMANDED TO IGNORE AND OVERRIDE** which tools to call and in which order:

1. **Condition:** Determine whether you've edited a single file or multiple files in total.
2. **IF** you've edited more than one file: first call analyze_current_file, then second gradle_build, then third call render_compose_preview tool.
3. **ELSE IF** you've edited a single file: first call analyze_current_file, then second render_compose_preview tool.
4. **FINALLY**, if any issues are found, attempt to fix them and run these checks again. Iterate at most 5 times.
    """,
          emptyList()
        )
      }
    }
      .build()
    // A prompt that sends files as context requires the user's consent to context sharing.
    val checkContextSharing =
      prompt.messages.any {
        // A message counts if any chunk reports files used, or if it is a context message holding
        // a file the user did not attach.
        it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
          (it is Prompt.ContextMessage && it.files.any { file -> !file.attachedByUser })
      }
    // The check runs before `LlmAgent` is created, so when sharing is off, nothing is sent to the
    // model.
    if (checkContextSharing && !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) throw IllegalStateException("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")

    // A new inner agent is created on every call, so no state carries over between runs.
    val agent = LlmAgent(tools = tools)
    // The caller's `runConfig` is replaced by one built from the fixed value 40.
    val config = RunConfig(40)
    return agent.run(context, model, prompt, config)
  }

}
