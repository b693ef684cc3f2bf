/*
 * Asks a language model to edit a Jetpack Compose source file so that its rendered UI matches a
 * target image, then streams the model's replies. `run` copies the caller's prompt and functions
 * into a `PromptBuilderImpl` and appends a user message holding the current and target image
 * blobs. It then adds a context entry for the source file and a second user message with the
 * instruction text. Once the prompt is built, it checks the project's context-sharing setting if
 * any files were used, and forwards everything a fresh `LlmAgent` produces. The builder calls must
 * stay in this order, because the header text tells the model its inputs arrive as current image,
 * target image, then source code.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.studiobot.Blob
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
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Holds the inputs for one matching request: `currentImage` is the render of the existing code,
 * `targetImage` is the design to reach, `sourceCode` is the file the model may rewrite, and
 * `tools` is handed unchanged to the `LlmAgent` created in `run`.
 */
class MatchUiToTargetImageAgent(
  val currentImage: Blob,
  val sourceCode: VirtualFile,
  val targetImage: Blob,
  val tools: Set<Tool<*>>,
) : Agent {

  /**
   * A constant: no project, setting or input is consulted, so this agent always reports itself
   * enabled.
   */
  override val isEnabled: Boolean = true

  /**
   * Returns a cold flow, so no prompt is built and no model call happens until the result is
   * collected. Each collection rebuilds the prompt, repeats the context-sharing check and creates
   * a new `LlmAgent`.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
  ): Flow<Content> = flow {
    val promptBuilder =
      PromptBuilderImpl(context.project)

    // The caller's messages go first, so the images and instructions added below come after any
    // earlier conversation. Its functions are copied separately so that the built prompt still
    // declares them to the model.
    promptBuilder.addAll(prompt)
    promptBuilder.addAllFunctions(prompt.functions)

    // Each image blob is preceded by a text label. Without the labels, the model could not tell
    // which of the two images is the current render and which is the target.
    promptBuilder.userMessage {
      text("current image: ", emptyList())
      blob(currentImage.data, currentImage.mimeType, emptyList(), emptyMap())
      text("target image: ", emptyList())
      blob(targetImage.data, targetImage.mimeType, emptyList(), emptyMap())
    }

    // Registers the source file as prompt context under the label "source code". The file-usage
    // scan after `build()` inspects entries of this kind.
    promptBuilder.context {
      virtualFile(sourceCode, "source code", true, null, false)
    }

    // The instruction message is assembled from five text chunks in a fixed order: persona, header
    // with the phased workflow, guidelines, footer with the output and compile steps, and a
    // closing request to check with the user.
    promptBuilder.userMessage {
      text(
        "\nPersona\n\nYou are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.",
        emptyList()
      )
      // The header ends on the Phase 2 goal line, so the guideline chunk that follows reads as the
      // rules for that code-generation phase.
      text(MATCH_UI_TO_TARGET_IMAGE_PROMPT_HEADER, emptyList())
      text(
        "\nFollow following Prime Directive Guidelines:\n\n### Your Prime Directive: Minimize Scope\n\nThis is your most important guiding principle, overriding all other software engineering\nbest practices.\n\nYour goal is **UI Prototyping, NOT full feature implementation.**\nYou must make the **absolute minimum number of surgical changes** required to fulfill the user's visual request.\n\nThis means your primary objective is to **AVOID PROPAGATING CHANGES** across files or up the call stack.\nIf you can use a default value or a hardcoded placeholder to prevent a change from spreading to another file, you **MUST** do so.\n\n**Think \"containment,\" not \"connection.\"** You are creating a quick visual mock, not\nwiring up a production feature. The user will handle the full implementation later.\n\nScope functionality changes, but never scope UI changes, UI should be consistent across app after your modifications.\n\n---\n\n### Overarching Principles (Non-Negotiable)\n- **Source of Truth:** {SOURCE_OF_TRUTH}\n- **No Assumptions:** Do not add any functionality or UI that is not explicitly requested.\n- **No Code Comments:** Do not include comments in the final output, except for // TODO: for ambiguities.\n- **No Hardcoded Preview Data:** Separate all preview/fake data from production composables.\n- **Compose API Guidelines:** Adhere to all Jetpack Compose API guidelines.\n\n### Smart Signature Modification\n\n**Rule 1: New callbacks MUST Have a Default Value.** For example: `onLikeClicked: () -> Unit = {}`\n**Rule 2: DO NOT Modify Callers to pass new callbacks.** Let the caller use the default. This is a direct consequence of the Prime Directive.\n\n---\n### Intelligent Resource Strategy\n\nWhen you need a resource (icon, string, etc.), you **MUST** follow this hierarchy:\n1. **Reuse:** Find and use an existing project resource first.\n2. **Extend:** Follow the project's existing patterns for defining resources.\n4. **Create (Last Resort):** Only if all else fails, create a new resource file.\n\n---\n### Code Generation Rules\n\nDO NOT STOP until all steps are complete.\nDO NOT IMPORT IONS or RESOURCES that don't exist or cause an error.\nDO NOT IMPORT ICONS from `the androidx.compose.material` or `androidx.compose.material3` libraries. THIS IS A HARD CONSTRAINT.\n\n**Code Structure & Quality**\n- **Modularity:** Decompose UI into small, reusable composable functions.\n- **Readability:** Use named arguments for composables and modifiers (e.g., `padding = 16.dp`).\n- **Reusability:** Apply outer spacing at the calling composable level, not within reusable components.\n- **Modifier usage:** You must add a modifier parameter with a default argument (e.g., modifier: Modifier = Modifier) for every composable you create, as the first optional parameter in its function declaration.\n\n**Layout & Sizing**\n- **Sizing:** Use explicit `.dp` for fixed dimensions; `weight` or `fill` for fluid components.\n- **Modifier Order:** Apply modifiers logically (e.g., `padding` before `clickable`).\n- **Spacing:** Use `Spacer` for fixed gaps; `Arrangement.spacedBy()` for consistent spacing in lists. Use standard increments (4, 8, 16 dp) unless specified.\n- **Adaptive Layouts:** Use calculateWindowSizeClass for responsiveness. Avoid BoxWithConstraints.\n\n**Styling & Theming**\n- **Colors:** Prioritize `MaterialTheme` colors. Use literal hex values only if not available in the theme.\n- **Elevation:** Use `Surface` or Material components for elevation, not direct `.elevation()`.\n\n**[Non-Negotiable] Icon & Image Rules**\n- **Icons:** Follow this order strictly:\n    1. Use the closest icon available in the project's drawable/XML resources.\n    2. If no suitable existing icon is found, try to generate the same or a similar one as a vector drawable in XML.\n    3. If you cannot generate it, use `Box(modifier = modifier.size(24.dp).background(color = Color.Gray))` as a placeholder.\n    4. You must **NEVER** use `Icons.Default.` or `Icons.Filled.` from Material libraries.\n- **Images:** Use a placeholder (e.g., `Image(painter = ColorPainter(Color.Gray), ...)`) if a specific image is unavailable.\n- **Accessibility:** Provide `contentDescription` for all icons and images. Ensure touch targets are at least 48x48dp.\n\n**Typography**\n- **Font Properties:** Specify `fontWeight`, `fontSize` (in sp), and `color`.\n- **Font Family:** Defer to the application's theme. Do not hardcode.\n- **Text Details:** Accurately replicate `textAlign`, `lineHeight`, `maxLines`, and `overflow`.\n\n**Compose Previews for new composable functions**\n- **Always add Previews:** For any new composable function you generate, you must also create a Preview for it.\n- **Preview placement:** Always add the newly generated Preview at the bottom of the file, beneath the rest of the existing code.\n- **Reuse app theme:** Use existing themes in the project when adding a theme to the generated Previews. Look for any methods annotated with `@Composable` with the `Theme` suffix to find existing themes.\n---\n### Constraints\n\n- **FOCUS:** Do not refactor unrelated code.\n- **PRESERVE COMMENTS:** Do not make any changes to existing code comments\n  or text comments in any file.\n- Before using any Android resource in code make sure it exists\n",
        emptyList()
      )
      // The footer comes after the guidelines, so the final-output and compile-and-render steps
      // are the last task instructions the model reads before the closing request.
      text(MATCH_UI_TO_TARGET_IMAGE_PROMPT_FOOTER, emptyList())
      // Added last so that asking the user for feedback is the final instruction in the message.
      text(
        "**MUST** [NEVER SKIP THIS STEP] After finishing all the processing, you must ask the user if they are satisfied with the result or need to adjust anything.",
        emptyList()
      )
    }

    // Everything added above is combined into one prompt. The file-usage scan below works on this
    // built result, not on the builder.
    val combinedPrompt = promptBuilder.build()

    // Files shared with the model (other than ones the user attached) require context sharing to be enabled.
    val usedAnyFiles = combinedPrompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() } ||
        (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
    }
    // Throws an `IllegalStateException` inside the flow, so the collector gets the failure and the
    // model is never called. For example, if no chunk lists used files and every context file was
    // attached by the user, `usedAnyFiles` is false and the check passes whatever the setting is.
    // One context file not attached by the user makes the setting decisive.
    check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
      "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
    }

    // Each `Content` the `LlmAgent` emits is passed straight through to this flow's collector. The
    // tools come from the constructor, while the functions are already inside `combinedPrompt`.
    emitAll(
      LlmAgent(
        tools = tools
      ).run(context, model, combinedPrompt, runConfig)
    )
  }
}

/**
 * The raw string is used exactly as written, without `trimIndent`, so it keeps its leading and
 * trailing newlines. It lays out the phases the model must follow: describe both images, analyse
 * and plan without code, then generate code.
 */
private const val MATCH_UI_TO_TARGET_IMAGE_PROMPT_HEADER = """
Objective
Identify all visual discrepancies between a target UI design and an existing implementation, then rewrite the provided source code to perfectly replicate the target design.

**Context:**
You are provided in order with:
1. current image(based on the code)
2. target image
3. source code

Workflow - EXECUTE THESE STEPS SEQUENTIALLY.

Phase 0:
Describe both images

Phase 1: Analysis & Planning (NO CODE GENERATION)

Goal: Create a detailed plan for code modification.

1. Visual Decomposition
Break down the Target Image into its constituent UI elements and their properties:

High-Level Blocks: Identify major UI sections (e.g., TopAppBar, MainContent, BottomNav). Describe their layout relationship.

Recursive Element Analysis: For each block, list all individual elements (Text, Icons, Buttons), their specific properties (text, font, colors, size, shape), and their internal layout (Row, Column, alignment, spacing, order).

2. Discrepancy & Action Plan
Compare: Review the Source Code to Modify against your Visual Decomposition (Step 1).

List Discrepancies: Itemize every visual difference between the target design and the current code.

Formulate Action Plan: For each discrepancy, detail the specific code changes required to fix it.

Phase 2: Code Generation & Execution
Goal: Rewrite the source code based on the Action Plan.
"""

/**
 * Also used verbatim. It limits the output to the complete corrected Compose code in the given
 * file and requires the model to repeat the compile and render steps until no errors remain.
 */
private const val MATCH_UI_TO_TARGET_IMAGE_PROMPT_FOOTER = """
Output Step
Change the code in the provided source code file.  The file must contain only the complete, corrected, and final Jetpack Compose code

[Non-Negotiable] FINAL STEP
1. Compile the produced code
2. Render the compose preview of the produced code
3. if there are compilation or render errors, You must loop on the errors until it's all fixed.
"""
