/*
 * Adds an editor action, gated by a feature flag, that shows a balloon for supplying an image. The
 * image is sent with the editor's selected file to the screen-to-code agent. In update, the action
 * is hidden outside Compose modules and disabled until chat can take an Agent-mode query. In
 * performAiAction, an anonymous controller is built whose onBlobSubmit calls the agent, and the
 * balloon is shown at the best popup position for the data context.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.AnAiAction
import com.android.studio.ml.designer.compose.preview.agents.AgentInvokerImpl
import com.android.tools.idea.concurrency.createCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.util.getBestPopupPosition

/** Main action for the screenshot to code workflow. */
class ScreenshotToCodeAction :
  AnAiAction(
    StudioGeminiBundle.message("screenshot.to.code.action.title"),
    StudioGeminiBundle.message("screenshot.to.code.action.description"),
  ) {

  /**
   * Updates run on a background thread, which is where the project-system module lookup in update
   * happens.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun isVirtualFileRequired() = false

  override fun requiresMultiModalSupport(): Boolean = true

  override fun isEnabledAndVisible(e: AnActionEvent): Boolean {
    if (!super.isEnabledAndVisible(e)) {
      return false
    }
    // With the flag off, the action is reported as not enabled and visible regardless of the base
    // result.
    if (!StudioFlags.COMPOSE_PREVIEW_SCREENSHOT_TO_CODE.get()) {
      return false
    }
    return true
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    if (!e.presentation.isEnabledAndVisible) {
      return
    }
    // Without a project or module, update returns and leaves the presentation as the base set it.
    val project = e.project ?: return
    val module = e.getData(PlatformDataKeys.MODULE) ?: return
    val isFileInComposeModule =
      ProjectSystemService.getInstance(project).projectSystem.getModuleSystem(module).usesCompose
    if (!isFileInComposeModule) {
      // Modules that don't use Compose hide the action instead of only disabling it.
      e.presentation.isVisible = false
    }
    e.presentation.isEnabled =
      isFileInComposeModule &&
        StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: throw IllegalStateException("Project not found.")
    // The editor must be an EditorImpl, because its disposable provides the controller's coroutine
    // scope. Any other editor type throws.
    val editor =
      e.getData(CommonDataKeys.EDITOR) as? EditorImpl
        ?: throw IllegalStateException("Editor not found.")
    val controller =
      object :
        AbstractMockupToCodeBalloonController(
          project,
          editor.disposable.createCoroutineScope(),
        ) {
        override fun onBlobSubmit(imageBlob: Blob) {
          // Only the first selected file is used. With no file selected, submitting does nothing.
          val file = FileEditorManager.getInstance(project).selectedFiles.firstOrNull() ?: return
          // No preview context exists in this workflow, so the invoker gets null.
          AgentInvokerImpl(project, null).invokeScreenToCodeAgent(imageBlob, file)
        }

        override fun attachImageMessage(): String =
          StudioGeminiBundle.message("image.to.code.balloon.screenshot.to.code")
      }
    val dialog = MockupToCodeBalloon(controller)
    dialog.showBalloon(getBestPopupPosition(e.dataContext))
  }
}
