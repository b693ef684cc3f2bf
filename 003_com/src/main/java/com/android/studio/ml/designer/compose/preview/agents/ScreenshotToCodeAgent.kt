/*
 * Turns a screenshot into a request for a tool-using language-model agent to write Jetpack Compose
 * code for the UI it shows. ScreenshotToCodeAgent holds the image, the tool set and the file the
 * user started from. Its run method builds a prompt in three parts: the screenshot, the source
 * file as context, and a message of instruction texts. It hands that prompt to a wrapped LlmAgent
 * and passes the result back as a flow of Content. The instruction texts are fixed strings; only
 * the source file's name is spliced into them, and nothing is built until the returned flow is
 * collected.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * The delegate defaults to an LlmAgent built from the same tool set, so the tools the model may
 * call match those passed here. A caller can supply its own llmAgent instead, and then that
 * agent's own tools apply, while the tools property is only kept here as data.
 */
internal class ScreenshotToCodeAgent(
  val image: Blob,
  val tools: Set<Tool<*>>,
  val sourceFile: VirtualFile,
  private val llmAgent: LlmAgent = LlmAgent(tools = tools),
) : Agent {

  /**
   * Fixed at true, so this agent never reports itself as disabled.
   */
  override val isEnabled = true

  /**
   * The model, the incoming prompt and the run config all reach the delegate unchanged. The
   * returned flow emits exactly what the delegate's flow emits, in the same order, with nothing
   * added.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig
  ): Flow<Content> {
    // This is a cold flow: the prompt below is rebuilt and the delegate run again on every
    // collection, and nothing happens before the first one. Exceptions from buildPrompt or from
    // the delegate reach the collector.
    return flow {
      // Scope and style rules for the generated Compose code, sent as-is as one text part of the
      // final user message. Only the model reads these strings, so editing them changes behavior
      // with no compile-time check.
      val composeGenerationRules =
        """
Follow following Prime Directive Guidelines:

### Your Prime Directive: Minimize Scope

This is your most important guiding principle, overriding all other software engineering
best practices.

Your goal is **UI Prototyping, NOT full feature implementation.**
You must make the **absolute minimum number of surgical changes** required to fulfill the user's visual request.

This means your primary objective is to **AVOID PROPAGATING CHANGES** across files or up the call stack.
If you can use a default value or a hardcoded placeholder to prevent a change from spreading to another file, you **MUST** do so.

**Think "containment," not "connection."** You are creating a quick visual mock, not
wiring up a production feature. The user will handle the full implementation later.

Scope functionality changes, but never scope UI changes, UI should be consistent across app after your modifications.

---

### Overarching Principles (Non-Negotiable)
- **Source of Truth:** {SOURCE_OF_TRUTH}
- **No Assumptions:** Do not add any functionality or UI that is not explicitly requested.
- **No Code Comments:** Do not include comments in the final output, except for // TODO: for ambiguities.
- **No Hardcoded Preview Data:** Separate all preview/fake data from production composables.
- **Compose API Guidelines:** Adhere to all Jetpack Compose API guidelines.

### Smart Signature Modification

**Rule 1: New callbacks MUST Have a Default Value.** For example: `onLikeClicked: () -> Unit = {}`
**Rule 2: DO NOT Modify Callers to pass new callbacks.** Let the caller use the default. This is a direct consequence of the Prime Directive.

---
### Intelligent Resource Strategy

When you need a resource (icon, string, etc.), you **MUST** follow this hierarchy:
1. **Reuse:** Find and use an existing project resource first.
2. **Extend:** Follow the project's existing patterns for defining resources.
4. **Create (Last Resort):** Only if all else fails, create a new resource file.

---
### Code Generation Rules

DO NOT STOP until all steps are complete.
DO NOT IMPORT IONS or RESOURCES that don't exist or cause an error.
DO NOT IMPORT ICONS from `the androidx.compose.material` or `androidx.compose.material3` libraries. THIS IS A HARD CONSTRAINT.

**Code Structure & Quality**
- **Modularity:** Decompose UI into small, reusable composable functions.
- **Readability:** Use named arguments for composables and modifiers (e.g., `padding = 16.dp`).
- **Reusability:** Apply outer spacing at the calling composable level, not within reusable components.
- **Modifier usage:** You must add a modifier parameter with a default argument (e.g., modifier: Modifier = Modifier) for every composable you create, as the first optional parameter in its function declaration.

**Layout & Sizing**
- **Sizing:** Use explicit `.dp` for fixed dimensions; `weight` or `fill` for fluid components.
- **Modifier Order:** Apply modifiers logically (e.g., `padding` before `clickable`).
- **Spacing:** Use `Spacer` for fixed gaps; `Arrangement.spacedBy()` for consistent spacing in lists. Use standard increments (4, 8, 16 dp) unless specified.
- **Adaptive Layouts:** Use calculateWindowSizeClass for responsiveness. Avoid BoxWithConstraints.

**Styling & Theming**
- **Colors:** Prioritize `MaterialTheme` colors. Use literal hex values only if not available in the theme.
- **Elevation:** Use `Surface` or Material components for elevation, not direct `.elevation()`.

**[Non-Negotiable] Icon & Image Rules**
- **Icons:** Follow this order strictly:
    1. Use the closest icon available in the project's drawable/XML resources.
    2. If no suitable existing icon is found, try to generate the same or a similar one as a vector drawable in XML.
    3. If you cannot generate it, use `Box(modifier = modifier.size(24.dp).background(color = Color.Gray))` as a placeholder.
    4. You must **NEVER** use `Icons.Default.` or `Icons.Filled.` from Material libraries.
- **Images:** Use a placeholder (e.g., `Image(painter = ColorPainter(Color.Gray), ...)`) if a specific image is unavailable.
- **Accessibility:** Provide `contentDescription` for all icons and images. Ensure touch targets are at least 48x48dp.

**Typography**
- **Font Properties:** Specify `fontWeight`, `fontSize` (in sp), and `color`.
- **Font Family:** Defer to the application's theme. Do not hardcode.
- **Text Details:** Accurately replicate `textAlign`, `lineHeight`, `maxLines`, and `overflow`.

**Compose Previews for new composable functions**
- **Always add Previews:** For any new composable function you generate, you must also create a Preview for it.
- **Preview placement:** Always add the newly generated Preview at the bottom of the file, beneath the rest of the existing code.
- **Reuse app theme:** Use existing themes in the project when adding a theme to the generated Previews. Look for any methods annotated with `@Composable` with the `Theme` suffix to find existing themes.
---
### Constraints

- **FOCUS:** Do not refactor unrelated code.
- **PRESERVE COMMENTS:** Do not make any changes to existing code comments
  or text comments in any file.
- Before using any Android resource in code make sure it exists
"""

      // Role text, placed first in the instruction message so that it comes before the task and
      // the rules.
      val personaPrompt =
        """
Persona

You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications."""

      // Advisory verification steps that name tools by their string names. These names have to
      // match tools in the set the delegate was given, or the model is told to call tools it
      // cannot reach.
      val toolsGuidelinePrompt =
        """
### OPTIONAL, ADVISORY GUIDELINES for verifying changes

After you've made all necessary changes in the code, you need to verify these changes.

The following checks, tool calls and their order are **recommendations and not rules**. Treat this section as a set of suggested **DEFAULT BEHAVIORS**.

**Your independent, contextual reasoning is the ABSOLUTE FINAL AUTHORITY.** If you perceive that following any suggestions below would result in an unnecessary, less effective or less helpful behaviour for the user experience, you are **EXPLICITLY COMMANDED TO IGNORE AND OVERRIDE** which tools to call and in which order:

1. **Condition:** Determine whether you've edited a single file or multiple files in total.
2. **IF** you've edited more than one file: first call analyze_current_file, then second gradle_build, then third call render_compose_preview tool.
3. **ELSE IF** you've edited a single file: first call analyze_current_file, then second render_compose_preview tool.
4. **FINALLY**, if any issues are found, attempt to fix them and run these checks again. Iterate at most 5 times.
    """

      // The history is built from the invocation context's project and the caller's prompt. The
      // blocks below are added in order: the screenshot message, the file context, then the
      // instruction message.
      val history = buildPrompt(context.project, prompt) {
        userMessage {
          // The label text comes before the image so the model can tie the blob to the word
          // screenshot used in the later instructions.
          text("screenshot: ", emptyList())
          // The image bytes and MIME type are taken from the Blob unchanged.
          blob(image.data, image.mimeType, emptyList(), emptyMap())
        }

        context {
          // Attaches the file the agent was invoked from, with a description telling the model
          // where the request came from. The same file is also named by its name in the task text
          // below.
          virtualFile(
            sourceFile,
            "The user invoked the agent from this file.",
            true,
            null,
            false,
          )
        }

        userMessage {
          text(personaPrompt, emptyList())

          // String.replace swaps every occurrence, so all four placeholders in the task text get
          // the name. For a file Home.kt, the placement line reads "invoked this action from
          // `Home.kt`".
          text(
            SCREENSHOT_TO_CODE_PROMPT.replace("{sourceFile.name}", sourceFile.name),
            emptyList(),
          )

          // The rules follow the task so the model reads what to build before the constraints on
          // how to build it.
          text(composeGenerationRules, emptyList())

          // The verification advice goes last, after all the rules for writing code.
          text(toolsGuidelinePrompt, emptyList())
        }
      }
      // emitAll collects the delegate's flow inside this one, so cancelling the collector also
      // stops the delegate's run.
      emitAll(llmAgent.run(context, model, history, runConfig))
    }
  }

}

// "{sourceFile.name}" is replaced with the name of the file the agent was invoked from.
private val SCREENSHOT_TO_CODE_PROMPT =
  """
- You are provided with a screenshot of a UI.
- Your task is to generate the Jetpack Compose code that implements the UI in the screenshot.
- The generated code should be a single Composable function that is self-contained.
- The generated code should be well-formatted and easy to read.
- Pay attention to details like colors, fonts, spacing, and alignment.
- Use Material Design components when appropriate.
- Always include a preview for the generated Composable.
- Do not add any comments to the generated code.
- Add all necessary imports for the generated code.

### Code Generation Strategy
- **Prioritize Reuse**: Before writing new code, analyze the project to find existing `@Composable` functions that can be reused to implement parts of the UI in the screenshot. You MUST prioritize reuse over generating new code from scratch.
- **Placement Decision**: The user invoked this action from `{sourceFile.name}`. This file is your primary context. You must decide where to place the new code.
- **Modify Existing File**: If the new UI component is small and logically belongs within `{sourceFile.name}`, add the generated Composable function to that file.
- **Create New File**: If the new UI component is complex, self-contained, or does not fit the purpose of `{sourceFile.name}`, create a new, appropriately named Kotlin file for it. Place it in a package that makes sense within the project structure.
"""
