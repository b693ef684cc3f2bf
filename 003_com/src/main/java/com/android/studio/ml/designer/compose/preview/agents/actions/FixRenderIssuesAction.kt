/*
 * Takes the issues from the preview's last render and hands them, with the preview's context, to
 * the agent that fixes them.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.AgentInvokerImpl
import com.intellij.openapi.actionSystem.AnActionEvent

/** Runs the agent that fixes the render issues of the preview's last render. */
internal class FixRenderIssuesAction :
  BaseComposePreviewAction(StudioGeminiBundle.message("designer.action.fix.render.issues.agent.title")) {
  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return
    // getOrThrow makes a missing preview context end the action with an exception, not a silent
    // return.
    val context = getComposePreviewActionContext(e).getOrThrow()
    val issues = context.sceneManager.renderResult?.issues.orEmpty()
    // With no render result, or with no issues in it, no agent is started.
    if (issues.isEmpty()) return
    AgentInvokerImpl(project, context).invokeFixRenderIssuesAgent(issues)
  }
}
