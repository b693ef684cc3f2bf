/*
 * Subclasses name the composable to check and the text the chat shows; this action finds the
 * composable's file and starts the visual lint agent.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.AgentInvokerImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.Icon

/** Runs the agent that finds and fixes the visual lint issues of a composable, in the file of the preview. */
abstract class FixVisualLintIssuesAction(text: String, description: String?, icon: Icon?) : BaseComposePreviewAction(text, description, icon) {
  abstract fun getComposableName(e: AnActionEvent): String?

  abstract fun getAgentDisplayText(e: AnActionEvent): String

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return
    val composableName = getComposableName(e) ?: return
    // Unlike the render fix, this action allows a missing preview context, and the agent then
    // receives null.
    val context = getComposePreviewActionContext(e).getOrNull()
    // Falls back to the event's file, and to an empty string when neither file is known.
    val filePath = context?.filePointer?.virtualFile?.path ?: getVirtualFile(e)?.path.orEmpty()
    AgentInvokerImpl(project, context).invokeFixVisualLintIssuesAgent(composableName, filePath, emptyList(), getAgentDisplayText(e))
  }
}
