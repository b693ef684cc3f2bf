/*
 * Builds one agent per request and starts it on the pinned session of the project's
 * BotToolWindowService. Every method takes its tools from ToolsProvider for the project. The
 * match-UI and transform methods need previewContext and throw when it is null, while the
 * screenshot, visual-lint and render-issue methods never read it. The image-based requests pass
 * their images as a list alongside the two display texts.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.agents.tools.VisualLintServiceTool
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Implementation of [AgentInvoker] that calls the AI agents for Compose Preview actions.
 *
 * @param project The current IntelliJ [Project].
 * @param previewContext The context of the current Compose Preview, or null if not available.
 */
class AgentInvokerImpl(
  private val project: Project,
  private val previewContext: ComposePreviewActionContext?,
) : AgentInvoker {

  override fun invokeMatchUiToTargetImageAgent(targetImage: Blob) {
    val context = previewContext
    // A null context is an exception here rather than a quiet no-op, so callers must only offer
    // these actions when a preview context exists.
    if (context == null) {
      throw IllegalArgumentException("Compose Preview context is null")
    }
    // The rendered preview goes to the agent as a Blob to compare against the target, while only
    // the target image is sent in the attachment list below.
    val previewImage = context.image.toBlob()
    val sourceFile = context.filePointer.virtualFile
    val agent =
      MatchUiToTargetImageAgent(
        previewImage,
        sourceFile,
        targetImage,
        ToolsProvider.getTools(project),
      )
    BotToolWindowService.getInstance(project)
      .runAgentOnPinnedSession(
        agent,
        StudioGeminiBundle.message("designer.action.match.ui.to.image"),
        StudioGeminiBundle.message("designer.action.match.ui.to.image"),
        listOf(targetImage),
      )
  }

  override fun invokeTransformPreviewAgent(userQuery: String) {
    val context = previewContext
    if (context == null) {
      throw IllegalArgumentException("Compose Preview context is null")
    }
    // The whole context goes to this agent, and the rendered preview image is the attachment shown
    // with the query.
    val agent = TransformPreviewAgent(project, context, userQuery, ToolsProvider.getTools(project))
    BotToolWindowService.getInstance(project)
      .runAgentOnPinnedSession(
        agent,
        StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.title", userQuery),
        StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.title", userQuery),
        listOf(context.image.toBlob()),
      )
  }

  override fun invokeScreenToCodeAgent(targetImage: Blob, sourceFile: VirtualFile) {
    // Unlike the preview-based actions, the target file comes from the caller instead of the
    // preview context, so this works with no preview open.
    val agent = ScreenshotToCodeAgent(targetImage, ToolsProvider.getTools(project), sourceFile)
    BotToolWindowService.getInstance(project)
      .runAgentOnPinnedSession(
        agent,
        StudioGeminiBundle.message("screenshot.to.code.action.description"),
        StudioGeminiBundle.message("screenshot.to.code.action.title"),
        listOf(targetImage),
      )
  }

  override fun invokeFixVisualLintIssuesAgent(
    composableName: String,
    filePath: String,
    initialVisualLintIssues: List<VisualLintRenderIssue>,
    displayText: String,
  ) {
    // Test tools are left out of this agent's tool set.
    val projectTools =
      ToolsProvider.getTools(project)
        .filterNot { it.name.contains("test", ignoreCase = true) }

    // The set drops equal entries, VisualLintServiceTool is always added, and AskUserTool is added
    // only when the filtered project tools lack one. For example, project tools [Ask, RunTests,
    // Edit] end up as {Ask, Edit, VisualLint}.
    val tools =
      (projectTools + VisualLintServiceTool()).toMutableSet().apply {
        if (projectTools.none { it is AskUserTool }) {
          add(AskUserTool())
        }
      }

    val agent =
      FixVisualLintIssuesAgent(composableName, filePath, initialVisualLintIssues, tools = tools)

    // The caller's displayText is the first text, and the title comes from the bundle, unlike the
    // other methods that use bundle text for both.
    BotToolWindowService.getInstance(project)
      .runAgentOnPinnedSession(
        agent,
        displayText,
        StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.title"),
      )
  }

  override fun invokeFixRenderIssuesAgent(issues: List<Issue>) {
    // Neither an image nor the preview context is needed here; the issue list alone drives the
    // agent.
    val agent = FixRenderIssueAgent(project, issues, ToolsProvider.getTools(project))
    BotToolWindowService.getInstance(project)
      .runAgentOnPinnedSession(
        agent,
        StudioGeminiBundle.message("designer.action.fix.render.agent.text"),
        StudioGeminiBundle.message("designer.action.fix.render.issues.agent.title"),
      )
  }
}
