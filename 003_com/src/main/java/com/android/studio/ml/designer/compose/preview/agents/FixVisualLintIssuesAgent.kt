/*
 * Wraps a generic interactive LLM agent so that each run starts from a rewritten prompt aimed at
 * fixing visual lint issues in one composable. `run` passes the caller's prompt to
 * `buildAgentPrompt`, which copies the caller's messages and functions into a new builder. It then
 * appends one user message holding the instruction template, filled with the composable name and
 * file path, followed by either an inspect-first step or a numbered listing of the supplied
 * issues. After building, it refuses to return a prompt that uses files unless context sharing is
 * enabled for the project. The companion object holds the text templates, and
 * `INITIAL_INSTRUCTION` embeds most of them when the companion is initialized.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.tools.formatString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.PromptBuilder
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ui.AskUserTool
import kotlinx.coroutines.flow.Flow

/**
 * Visual Lint Fix Agent
 * Orchestrates fixing visual lint issues autonomously with user oversight.
 *
 * This agent:
 * 1. Analyzes one or more visual lint issues for a composable.
 * 2. Applies fixes to the relevant files.
 * 3. Verifies the fixes by re-running the visual lint analysis and iterating if necessary.
 * 4. Requests user approval before making any changes.
 */
class FixVisualLintIssuesAgent(
  private var composableName: String,
  private var filePath: String,
  private var initialVisualLintIssues: List<VisualLintRenderIssue> = emptyList(),
  private val maxIterations: Int = DEFAULT_MAX_ITERATIONS,
  tools: Set<Tool<*>> = setOf(),
) : LlmAgent(
  tools = tools,
  interactive = true,
) {

  /**
   * Swaps in the agent prompt and hands everything else to the base agent unchanged. If
   * `buildAgentPrompt` throws, the exception escapes here before `super.run` is called, so no flow
   * is returned at all.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
  ): Flow<Content> {
    // This can throw `IllegalStateException` when issues carry affected files or the user attached
    // files while context sharing is off.
    val agentPrompt = buildAgentPrompt(context, prompt)
    return super.run(context, model, agentPrompt, runConfig)
  }

  /**
   * Returns a new prompt made of the caller's messages followed by exactly one appended user
   * message, so the agent's instructions always come last. The input prompt is only read.
   */
  internal fun buildAgentPrompt(
    context: InvocationContext,
    userPrompt: Prompt,
  ): Prompt {
    val project = context.project
    // The builder is created per call for the context's project, and `build()` runs after `apply`,
    // so the appended message is complete before the file check below inspects it.
    val agentContextPrompt = PromptBuilderImpl(project).apply {
      // The caller's messages and declared functions are copied ahead of the agent's own message.
      addAll(userPrompt)
      addAllFunctions(userPrompt.functions)
      userMessage {
        // Each placeholder appears once in the template and is swapped for its value, with empty
        // values becoming "UNKNOWN". For example, name "GreetingCard" and path "" yield
        // "composable name: GreetingCard" and "file path: UNKNOWN". The name is replaced first, so
        // a name that itself contained "[FILE_PATH]" would also be rewritten by the second
        // replace.
        val buildText = INITIAL_INSTRUCTION
          .replace(COMPOSABLE_NAME_ARGUMENT, composableName.ifEmpty { EMPTY_ARGUMENT })
          .replace(FILE_PATH_ARGUMENT, filePath.ifEmpty { EMPTY_ARGUMENT })

        // An empty file list marks this chunk as using no files, so the fixed instruction text
        // never triggers the context-sharing check by itself.
        text(buildText, emptyList())
        // With no issues supplied, the model is told to run the lint tool itself and ask the user
        // which issues to fix. Otherwise the supplied issues become the fixed scope.
        if (initialVisualLintIssues.isEmpty()) {
          text(STEP_INSPECT_ISSUES, emptyList())
        }
        else {
          text(STEP_PRE_DEFINED_ISSUES, emptyList())
          // Each issue gets its own chunk, formatted with its zero-based position from
          // `forEachIndexed`, so two issues are passed indices 0 and 1. Passing
          // `issue.affectedFiles` as the chunk's files means any issue with a non-empty file list
          // makes the prompt count as using files.
          initialVisualLintIssues.forEachIndexed {
            index, issue -> text(formatString(issue = issue, project = project, index = index), issue.affectedFiles)
          }
        }
      }
    }.build()
    // Checks every message, including the ones copied from the caller. A message counts if any
    // chunk lists used files, or if it is a context message with at least one file the user
    // attached.
    val anyFilesUsed = agentContextPrompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() }
      || (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
    }
    // The check runs after building rather than per chunk, so a prompt that uses files is never
    // returned while sharing is disabled. A prompt with no issue files and no user-attached files
    // skips the settings lookup.
    if(anyFilesUsed && !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
      throw IllegalStateException("User has not enabled context sharing." +
                                  " This setting must be checked before building a prompt that used any files as context.")
    }
    return agentContextPrompt
  }

  /**
   * Prompt templates and substitution tokens. These are initialized in declaration order, which
   * `INITIAL_INSTRUCTION` relies on because it interpolates the earlier step texts.
   */
  private companion object {

    /**
     * Used as the default for the `maxIterations` constructor parameter.
     */
    const val DEFAULT_MAX_ITERATIONS = 5

    /**
     * Substituted for the composable name or file path when either is an empty string.
     */
    const val EMPTY_ARGUMENT = "UNKNOWN"

    /**
     * A literal token left in `INITIAL_INSTRUCTION` and replaced in `buildAgentPrompt`. It must
     * match the text used there exactly.
     */
    const val COMPOSABLE_NAME_ARGUMENT = "[COMPOSABLE_NAME]"

    const val FILE_PATH_ARGUMENT = "[FILE_PATH]"

    /**
     * Header text placed just before the per-issue chunks, naming that listing as the target
     * scope.
     */
    const val STEP_PRE_DEFINED_ISSUES = "This is your **`target_issue_list`** to be fixed:"

    /**
     * Used only when no initial issues were given. It interpolates `AskUserTool().name`, so an
     * `AskUserTool` is constructed when this companion is initialized. `trimMargin` strips
     * everything up to each leading bar.
     */
    val STEP_INSPECT_ISSUES = """
        | ### Inspect & Define Scope
        | **Action:** Execute the **visual_lint_service_tool** to get the initial `issues_report`. Show to the user an enumerated list of issues found with a brief explanation on each, keeping the same order as in the issues_report.
        |   If the '${AskUserTool().name}' is available, use it to allow the user picking from the list of issues.
        | **Define Scope:** Ask the user first which issues they want fixed from the enumerated list. Map their answer to issues found in the issues_report and add them to **`target_issue_list`**. This is your *only* authorized scope of work.
        | **Edge Case:** If the initial `issues_report` is empty, terminate immediately with saying that no issues found.
      """.trimMargin()

    /**
     * No margin bars here, so the leading spaces of each line stay in the text. The string is only
     * ever embedded in `INITIAL_INSTRUCTION`.
     */
    val STEP_FIX_ISSUES = """ ### Step 1 - Fix
 **Action:** For each issue in the **`target_issue_list`**, apply a fix directly to the code in the relevant file. Before each fix, provide more explanation on why and how you're fixing this issue.
 **Handle rejection:** If a user rejects a change for an issue, remove that issue from target_issue_list and move onto the next issue. Do not try to fix the same issue again after it's change has been rejected by the user.
 **Constraint:** You must only apply fixes for the issues within your defined **`target_issue_list`**. Do not address any other potential problems you might notice."""

    /**
     * The tool names in this text are plain strings. Nothing in this class checks that tools with
     * these names were passed in `tools`.
     */
    val STEP_REVIEW_AND_DECIDE = """ ### Step 2 - Review & Decide
 After applying the fixes, execute the following tools in the following order:
 1. `analyze_current_file` to check for errors in the **current file** we have modified to fix the issues.
 2. `gradle_build` to compile the project and wait for it to succeed. If it compiles successfully, proceed to the next step. Otherwise, try to fix the compilation error before proceeding.
 3. Execute the **visual_lint_service_tool** to get a `review_report`.

 Now, follow this decision logic **exactly**:

 **1. Cross-reference the `review_report` against your original `target_issue_list`.**
 **2. Choose ONE of the following three outcomes:**

 **Outcome A: Perfect Success ✅**
     **Condition:** The `review_report` confirms that **all** issues from your `target_issue_list` are resolved AND the report contains **no new issues**.
     **Action:** The task is complete. Terminate and report success.

 **Outcome B: Fix Failed ❌**
     **Condition:** The `review_report` shows that one or more issues from your `target_issue_list` **are still present**.
     **Action:**
       1. **STOP** all fixing activities immediately.
       2. Report to the user the fix was unsuccessful.
       3. **ASK THE USER HOW TO PROCEED.** Present these numbered options clearly to the user:
          - (1) Should I try to fix the remaining issues?
          - (2) Should I ignore them and finish?
       4. **AWAIT USER'S RESPONSE and handle it as follows:**
          - **If the user chooses a numbered option (1 or 2):** Execute their command precisely.
          - **If the user is unsure (e.g., "I don't know," "What do you recommend?"):** Your default recommendation should be to **try again (1)**, as it is the most direct path to achieving the original goal. Explain that you will attempt a different strategy to fix the remaining issues.
          - **If the user's response is ambiguous or off-topic:** Do not guess their intent. Terminate the task.
       5. **Do not proceed until you receive a direct command from the user.**

 **Outcome C: Scope Creep Detected 🛑**
     **Condition:** The `review_report` shows that all issues from your `target_issue_list` are resolved, BUT it also contains **new issues** that were not in your original scope.
     **Action:**
       1. **STOP** all fixing activities immediately.
       2. Report to the user that you have successfully fixed the original issues.
       3. Present the list of **newly discovered issues**.
       4. **ASK THE USER HOW TO PROCEED.** Present these numbered options clearly to the user:
          - (1) Should I try to fix these new issues?
          - (2) Should I ignore them and finish?
       5. **AWAIT USER'S RESPONSE and handle it as follows:**
          - **If the user chooses a numbered option (1 or 2):** Execute their command precisely.
          - **If the user is unsure (e.g., "I don't know," "What do you recommend?"):** Your default recommendation should be to **try to fix the new issues (1)**, as it is the most direct path for fixing all the visual lint issues for that preview. Explain that you will attempt to fix the remaining issues.
          - **If the user's response is ambiguous or off-topic:** Do not guess their intent. Terminate the task.
       6. **Do not proceed until you receive a direct command from the user.**"""

    /**
     * Embedded unchanged in `INITIAL_INSTRUCTION`. Its lines have no margin bar, so the outer
     * `trimMargin` leaves them as written.
     */
    val GUIDELINES_AND_CONSTRAINTS = """ ### 📜 General Guidelines & Constraints
 Adhere strictly to the following rules:
 **Guidelines for Fixing:**
  1. Reference: Base all your changes on the official Android accessibility guidelines for Compose.
  2. Targeted Fixes: Focus exclusively on fixing issues related to:
     - Small touch target size: An interactive element is smaller than the recommended 48dp by 48dp, making it hard to tap accurately.
     - Insufficient color contrast: The contrast ratio between an element's foreground (text/icon) and its background is below the recommended minimum (4.5:1 for normal text, 3:1 for large text).
     - Missing content description: An informative image or control (like an icon-only button) lacks a contentDescription for screen readers.
     - Uninformative content description: The element's description is generic (e.g., "image," "button") or doesn't convey its purpose or action.
     - Text not scalable: Text does not increase in size when the user changes the system font size setting.
     - Duplicate item description: Multiple distinct, focusable elements on the screen share the same text label, creating ambiguity for screen reader users.
     - Uninformative link text: A hyperlink uses generic text like "Click Here" or "Learn More," which doesn't describe the link's purpose or destination out of context.
     - Redundant description: An element's label includes its type (e.g., "Save button"), which is repetitive because screen readers already announce the element's role.
     - Editable view label: An input field (like a text box) is missing a descriptive label (via hint or labelFor) that explains what information should be entered.
     - Text scaling issue: Text is truncated, overlaps with other elements, or disappears when the user increases the system font size from the default setting.
     - Font Size: Use scalable pixels (sp) and ensure text is large enough to be legible.
     - Disabled element focus: A disabled interactive element is not focusable, preventing a screen reader from announcing its state and why it is disabled.
     - Inaccessible clickable span: A link embedded within a larger block of text (ClickableSpan) is not independently focusable, preventing screen reader users from activating it easily.
  3. Minimal Changes: Do NOT alter the app's logic and state. Only modify attributes necessary to resolve the A11y issues.

 **Reference**: Base all your changes on the official Android accessibility guidelines for Compose.
 **User is in Control:** The user is the final authority. Your job is to execute fixes within a defined scope and request new instructions when that scope changes.
 **No Unsolicited Work:** Never fix an issue that was not in the initial `target_issue_list` unless the user explicitly tells you to.
 **Code Style:** Conform to Kotlin Style Guide and Jetpack Compose API guidelines.
 **Logic:** Do NOT alter business logic, state, or color hues. Do not update copyright comments.
 **No New Logic:** Do not introduce any new features, business logic, or functionality. Your role is strictly to fix the specified UI issues.
 **Consistency:** Ensure the new code is consistent with the style of the surrounding code and the `project_context`.
 **Jetpack Compose UI:** Ensure the guidelines and recommendation for Jetpack Compose is applied. If a change is made in a modifier, validate if the order of the modifiers are applied correctly (e.g., `.widthIn` should be added before `.fillMaxWidth` otherwise it won't have effect).
 **Do NOT FIX OTHER ISSUES THAT AREN'T INITIALLY ASKED BY THE USER**
 **Do NOT change the Color HUE if the issue is Insufficient color contrast. (e.g., if the background is RED, it MUST NOT BE CHANGED to GREEN).**
 **Do NOT update COPYRIGHT comments in the file.**"""

    /**
     * Appended last in the template, after a blank margin line. It tells the model how to handle
     * informational questions while it waits for a user decision.
     */
    val CONVERSATIONAL_HELP_INSTRUCTION = """ ### Conversational Help
 At any point when you are waiting for a user's command, you must also be prepared to answer informational questions about the visual lint issues.

 **If the user asks for more information about a visual lint issue (e.g., "What does 'insufficient touch target size' mean?" or "Why is low contrast a problem?"):**
   1. **Provide a concise explanation.** Use your knowledge of Android accessibility (a11y) and UI design best practices. For example, explain that a larger touch target (e.g., 48dp) is crucial for users with motor impairments and that sufficient color contrast is necessary for users with low vision.
   2. **Refer to official guidelines.** When appropriate, mention that your explanation is based on sources like the Android accessibility guidelines and Material Design guidelines.
   3. **Return to the pending decision.** After providing the explanation, you MUST guide the conversation back to the decision at hand. For example, say: "I hope that explanation was helpful. Now, how would you like to proceed with the remaining issues? (1) Should I try to fix these issues? or (2) Should I ignore them and finish?"
   4. **Stay focused.** Do not get sidetracked into a long conversation. Your primary objective is to resolve the visual lint issues as directed by the user."""

    /**
     * Interpolation happens before `trimMargin`, so only lines starting with a bar lose their
     * margin, such as "|---" becoming "---". The first line of each embedded step follows a bar
     * and is trimmed, while its later lines keep their own indentation. The two placeholder tokens
     * stay literal here and are filled in per call.
     */
    val INITIAL_INSTRUCTION = """
      | Your primary goal is to fix a set of visual lint issues defined in the **`target_issue_list`**.
      | Your most important rule is to **never expand your scope of work without explicit user permission**.
      | Follow this fix and review steps defined below.
      |
      | Information to execute `visual_lint_service_tool` whenever is necessary:
      | - composable name: $COMPOSABLE_NAME_ARGUMENT
      | - file path: $FILE_PATH_ARGUMENT
      |---
      | $STEP_FIX_ISSUES
      |---
      | $STEP_REVIEW_AND_DECIDE
      |---
      | $GUIDELINES_AND_CONSTRAINTS
      |
      | $CONVERSATIONAL_HELP_INSTRUCTION
    """.trimMargin()
  }
}
