/*
 * Adds a Compose preview action that opens a balloon for a reference image. A
 * MatchUiToImageController is passed to MockupToCodeBalloon as its MockupToCodeBalloonController.
 * It is built from the project, a coroutine scope created from the preview's scene manager, and an
 * AgentInvokerImpl bound to the preview context.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.AgentInvokerImpl
import com.android.tools.adtui.actions.locationFromEvent
import com.android.tools.idea.concurrency.createCoroutineScope
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.awt.RelativePoint
import javax.swing.Icon

/** Action to transform a compose preview to closely match a target image. */
class MatchUiToTargetImageAction(icon: Icon? = null) :
  BaseComposePreviewAction(
    StudioGeminiBundle.message("designer.action.match.ui.to.image"),
    icon = icon,
  ) {

  private val logger = Logger.getInstance(MatchUiToTargetImageAction::class.java)

  override fun requiresMultiModalSupport(): Boolean = true

  override fun update(e: AnActionEvent) {
    super.update(e)
    // If the base update already hid or disabled the action, return here so the line below cannot
    // switch it back on.
    if (!e.presentation.isEnabledAndVisible) {
      return
    }
    val project = e.project
    // Visibility is left as the base set it, so a shown action stays greyed out until chat can
    // take an Agent-mode query.
    e.presentation.isEnabled =
      project != null && StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: throw IllegalStateException("Project is null.")
    // When preview attachment is disallowed, only a log line is written and no balloon opens.
    if (!checkIfPreviewAttachingAllowed(project)) {
      logger.info("Preview attachment is not allowed")
      return
    }

    val context = getComposePreviewActionContext(e).getOrThrow()
    val controller =
      MatchUiToImageController(
        project,
        context.sceneManager.createCoroutineScope(),
        AgentInvokerImpl(project, context),
      )
    val dialog = MockupToCodeBalloon(controller)
    // The balloon is placed at the location taken from the triggering event.
    dialog.showBalloon(RelativePoint(locationFromEvent(e)))
  }
}
