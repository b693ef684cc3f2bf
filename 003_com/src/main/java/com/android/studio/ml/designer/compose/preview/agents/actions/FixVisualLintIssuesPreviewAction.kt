/*
 * Adapts the visual lint fixing action to the Compose Preview surface. It takes the composable
 * name from the preview function in the event's preview action context and uses a fixed bundle
 * message as the agent text.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.concurrency.annotations.RequiresEdt
import javax.swing.Icon

/**
 * Fixing the Visual linting in Preview.
 */
internal class FixVisualLintIssuesPreviewAction(
  icon: Icon? = null,
): FixVisualLintIssuesAction(
  StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.title"),
  null,
  icon,
) {
  @RequiresEdt
  override fun getComposableName(e: AnActionEvent): String? {
    // Yields null when the event has no preview action context or that context has no preview
    // function.
    return getComposePreviewActionContext(e).getOrNull()?.previewFunction?.name
  }

  override fun getAgentDisplayText(e: AnActionEvent): String {
    return StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.finding.text")
  }
}
