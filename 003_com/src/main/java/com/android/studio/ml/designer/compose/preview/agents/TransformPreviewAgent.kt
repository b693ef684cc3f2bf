/*
 * Builds a single request for a language-model agent that edits a Compose preview, then runs the
 * base LlmAgent with it. run calls buildInitialPrompt, which gathers the preview's source files
 * under a read action and fills two text templates with the preview function name and the user's
 * query. It then packs persona, mission briefing, generation rules, workflow steps, the rendered
 * preview image and the file context into one user message. The finished prompt is refused if it
 * carries files as context while project context sharing is off. Any such refusal or other failure
 * surfaces as one text item instead of an exception.
 */
package com.android.studio.ml.designer.compose.preview.agents

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.studio.ml.designer.compose.preview.transform.collectContextFiles
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * LlmAgent that ignores the prompt it is handed and sends its own prompt instead, built from the
 * preview context and the user query given at construction; the tools are passed straight to the
 * base agent.
 */
@Suppress("UnstableApiUsage")
@StabilityInferred(parameters = 0)
internal class TransformPreviewAgent(private val project: Project,
                                     private val previewContext: ComposePreviewActionContext,
                                     private val userQuery: String,
                                     tools: Set<Tool<*>>) : LlmAgent(tools = tools) {

  /**
   * Receives only the warning logged when building the prompt fails; cancellation is rethrown
   * before it and is never logged.
   */
  private val LOG = Logger.getInstance(TransformPreviewAgent::class.java)

  // Replaces the incoming prompt with one built from the preview context; on failure an error message is returned as content
  override suspend fun run(context: InvocationContext,
                           model: Model,
                           prompt: Prompt,
                           runConfig: RunConfig): Flow<Content> {
    // Any failure while building other than cancellation, including the context-sharing error
    // below, becomes a one-item flow holding a message rather than an exception for the caller.
    val initialPrompt = try {
      buildInitialPrompt()
    } catch (e: CancellationException) {
      // Rethrown so coroutine cancellation still stops the caller instead of being turned into an
      // error message by the general catch below.
      throw e
    } catch (e: Exception) {
      // The IllegalStateException thrown by error() in buildInitialPrompt, when context sharing is
      // disabled, also lands here and is logged like any other failure.
      LOG.warn("Error while running TransformPreviewAgent", e)
      return flowOf(
        Content.TextContent(
          StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.error")
        )
      )
    }
    // The built prompt replaces the incoming one, and a newly constructed RunConfig is passed to
    // the base agent rather than the runConfig argument.
    return super.run(context, model, initialPrompt, RunConfig())
  }

  /*
* Build Prompt
*/
  private suspend fun buildInitialPrompt(): Prompt {
    // Collected before the read action; the result supplies one primary file and a list of
    // supporting files, each with a virtual file and text.
    val contextFilesResult = collectContextFiles(previewContext.previewFunction)
    // The file texts, the preview function's text range and its name are read inside one read
    // action, so they come from one consistent snapshot of the code model. Only the pair of file
    // list and name leaves the block.
    val (fileContext, previewFunctionName) = readAction {
      // The primary file goes first, so it always precedes the supporting files in the context
      // list.
      val contextFiles = mutableListOf<Prompt.ContextFile>()
      // 1. Primary context file (full text, user-attached)
      contextFiles.add(Prompt.ContextFile(contextFilesResult.primaryFile.virtualFile,
                                          contextFilesResult.primaryFile.text,
                                          attachedByUser = true,
                                          range = previewContext.previewFunction.textRange))
      // 2. Supporting context files (full text, not user-attached), skipping AI-excluded files
      val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
      // Supporting files that the AI-exclude service marks as excluded are dropped. The primary
      // file is not checked against this filter.
      contextFiles.addAll(contextFilesResult.supportingFiles
        .filter { !aiExcludeService.isFileExcluded(it.virtualFile) }
        .map { Prompt.ContextFile(it.virtualFile, it.text) })
      // The name may be null; the template below substitutes "the preview" in that case.
      return@readAction contextFiles to previewContext.previewFunction.name
    }

    // Prime Directive and Compose Generation Rules
    val promptPersona = "\nPersona\n\n" +
                        "You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications."
    // Static rule text placed in the user message. Each ${'`'} yields a literal backtick, and the
    // {SOURCE_OF_TRUTH} marker is left as it is because nothing in this method replaces it.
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
DO NOT IMPORT ICONS from ${'`'}the androidx.compose.material` or `androidx.compose.material3` libraries. THIS IS A HARD CONSTRAINT.

**Code Structure & Quality**
- **Modularity:** Decompose UI into small, reusable composable functions.
- **Readability:** Use named arguments for composables and modifiers (e.g., ${'`'}padding = 16.dp`).
- **Reusability:** Apply outer spacing at the calling composable level, not within reusable components.
- **Modifier usage:** You must add a modifier parameter with a default argument (e.g., modifier: Modifier = Modifier) for every composable you create, as the first optional parameter in its function declaration.

**Layout & Sizing**
- **Sizing:** Use explicit ${'`'}.dp` for fixed dimensions; ${'`'}weight` or ${'`'}fill` for fluid components.
- **Modifier Order:** Apply modifiers logically (e.g., ${'`'}padding` before ${'`'}clickable`).
- **Spacing:** Use ${'`'}Spacer` for fixed gaps; ${'`'}Arrangement.spacedBy()` for consistent spacing in lists. Use standard increments (4, 8, 16 dp) unless specified.
- **Adaptive Layouts:** Use calculateWindowSizeClass for responsiveness. Avoid BoxWithConstraints.

**Styling & Theming**
- **Colors:** Prioritize ${'`'}MaterialTheme` colors. Use literal hex values only if not available in the theme.
- **Elevation:** Use ${'`'}Surface` or Material components for elevation, not direct ${'`'}.elevation()`.

**[Non-Negotiable] Icon & Image Rules**
- **Icons:** Follow this order strictly:
    1. Use the closest icon available in the project's drawable/XML resources.
    2. If no suitable existing icon is found, try to generate the same or a similar one as a vector drawable in XML.
    3. If you cannot generate it, use ${'`'}Box(modifier = modifier.size(24.dp).background(color = Color.Gray))` as a placeholder.
    4. You must **NEVER** use ${'`'}Icons.Default.` or ${'`'}Icons.Filled.` from Material libraries.
- **Images:** Use a placeholder (e.g., ${'`'}Image(painter = ColorPainter(Color.Gray), ...)`) if a specific image is unavailable.
- **Accessibility:** Provide ${'`'}contentDescription` for all icons and images. Ensure touch targets are at least 48x48dp.

**Typography**
- **Font Properties:** Specify ${'`'}fontWeight`, ${'`'}fontSize` (in sp), and ${'`'}color`.
- **Font Family:** Defer to the application's theme. Do not hardcode.
- **Text Details:** Accurately replicate ${'`'}textAlign`, ${'`'}lineHeight`, ${'`'}maxLines`, and ${'`'}overflow`.

**Compose Previews for new composable functions**
- **Always add Previews:** For any new composable function you generate, you must also create a Preview for it.
- **Preview placement:** Always add the newly generated Preview at the bottom of the file, beneath the rest of the existing code.
- **Reuse app theme:** Use existing themes in the project when adding a theme to the generated Previews. Look for any methods annotated with ${'`'}@Composable` with the `Theme` suffix to find existing themes.
---
### Constraints

- **FOCUS:** Do not refactor unrelated code.
- **PRESERVE COMMENTS:** Do not make any changes to existing code comments
  or text comments in any file.
- Before using any Android resource in code make sure it exists
"""


    // trimIndent runs before the substitutions, so the user's query is inserted unchanged and its
    // own indentation is never stripped. String.replace swaps every occurrence, so both
    // {PREVIEW_FUNCTION_NAME} markers get the same name, for example "MyCardPreview", or "the
    // preview" when the name is null.
    val userMessageInstructions = """
### Your Mission Briefing
You are being activated to modify a specific UI component. A complete context package
has been prepared for you, containing:
1. **Target Function:** The name of the `@Preview` Composable to modify: `{PREVIEW_FUNCTION_NAME}`.
2. **User Request:** A short, direct command from the user.
3. **Current UI Image:** An image of how the `{PREVIEW_FUNCTION_NAME}` currently looks.
4. **Relevant Source Files:** The full text of the primary file and several supporting
   files that the IDE has determined are relevant. You have this information immediately.

User request:
{USER_QUERY}
""".trimIndent()
      .replace("{PREVIEW_FUNCTION_NAME}", previewFunctionName ?: "the preview")
      .replace("{USER_QUERY}", userQuery)

    // Build prompt with additional context
    val promptBuilder = PromptBuilderImpl(project)
    // Build the user message for preview modification request
    promptBuilder.userMessage {
      // Chunks are added in this order: persona, mission briefing with the query, generation
      // rules, workflow, then the image. This is the order they take within the one user message.
      text(promptPersona, emptyList())
      text(userMessageInstructions, emptyList())
      text(composeGenerationRules, emptyList()) // Compose generation rules
      text("""### Agentic Workflow & Definition of Done

1. **Review:** Analyze the provided context and the user's request.
2. **Plan:** Formulate a plan that honors the **Prime Directive** above all else.
3. **Execute** Apply changes.
4. **Validate:(Loop)** Perform gradle clean and build.

Your work is complete when the UI is visually correct and all checks pass.""".trimIndent(), emptyList())
      // The preview's current rendering is attached as PNG bytes, so the model sees the image that
      // the briefing calls the Current UI Image.
      blob(getImageBytes(previewContext.image), MimeType.PNG, emptyList(), emptyMap())
      // Add context file info
      promptBuilder.context {files(fileContext)}
    }
    // The file context collected earlier is attached through promptBuilder.context inside the
    // user-message block, and build turns everything into the final Prompt.
    val prompt = promptBuilder.build()
    // The prompt counts as using files when any chunk of any message lists files it used, or when
    // any context message holds a file not attached by the user. A prompt whose only file is the
    // user-attached primary file, with no chunk reporting used files, does not count.
    val usedAnyFiles = (prompt.messages.any { message ->
      message.chunks.any { it.filesUsed.isNotEmpty() }
      || message is Prompt.ContextMessage && message.files.any { !it.attachedByUser }
    })

    // The check runs after build and before the prompt is returned, so a prompt that uses files
    // never reaches the model while context sharing is disallowed for the project.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      // error() throws IllegalStateException, which run catches and turns into the localized error
      // message.
      error(
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }

    // Only reached when no files are used or context sharing is allowed.
    return prompt
  }
}
