/*
 * Hands Compose preview generation to an agent that runs in the Studio Bot tool window.
 * canGeneratePreviews only asks whether the project's chat can take an agent-mode query.
 * generatePreviews reads the project and file from the data context and builds a
 * GenerateComposePreviewAgent with the project's tools. It then queues that agent on the pinned
 * session for a later UI-thread turn.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.ComposePreviewGenerator
import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

class AgentBasedComposePreviewGenerator : ComposePreviewGenerator {
  override fun canGeneratePreviews(project: Project): Boolean {
    return StudioBot.getInstance()
      .chat(project)
      .isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun generatePreviews(
    dataContext: DataContext,
    targetComposables: List<TargetComposable>,
  ) {
    // A missing project or file ends the call quietly: no agent is built, nothing is queued and
    // the caller gets no signal.
    val project = dataContext.getData(CommonDataKeys.PROJECT) ?: return
    val sourceFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val composableFunctionNames = targetComposables.map { it.composableName }

    val tools = ToolsProvider.getTools(project)
    val agent =
      GenerateComposePreviewAgent(
        sourceFile = sourceFile,
        composableFunctionNames = composableFunctionNames,
        tools = tools,
      )

    // An empty list also takes the else branch, so first() is never called on it, but the agent is
    // still built and run with no names. Three targets log "Attempting to generate 3 previews…"
    // and use the generic text.
    val progressIndicatorText =
      if (targetComposables.size == 1) {
        StudioGeminiBundle.message(
          "designer.ml.actions.progress.indicator.generating.preview.for",
          composableFunctionNames.first(),
        )
      } else {
        logger.warn(
          "Attempting to generate ${targetComposables.size} previews, expected to only " +
            "generate 1."
        )
        StudioGeminiBundle.message(
          "designer.ml.actions.progress.indicator.generating.previews"
        )
      }

    // invokeLater runs the block on the IntelliJ event dispatch thread after this method has
    // already returned, whatever thread called it.
    ApplicationManager.getApplication().invokeLater {
      BotToolWindowService.getInstance(project)
        .runAgentOnPinnedSession(
          agent,
          progressIndicatorText,
          progressIndicatorText,
        )
    }
  }
}
