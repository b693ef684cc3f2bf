package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.intellij.openapi.actionSystem.AnActionEvent

/** Fixes the visual lint issues of the composable [methodName], named by the issues panel that shows them. */
internal class FixVisualLintIssuesPanelAction(private val methodName: String) :
  FixVisualLintIssuesAction(StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.title"), null, null) {
  override fun getComposableName(e: AnActionEvent): String = methodName

  override fun getAgentDisplayText(e: AnActionEvent): String =
    StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.finding.text")
}
