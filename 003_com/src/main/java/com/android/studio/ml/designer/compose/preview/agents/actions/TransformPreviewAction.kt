/*
 * Adds a Compose preview action that opens a multi-line contextual balloon which supports images.
 * Each query the user sends goes to the transform-preview agent for the current preview context.
 * In update, the base visibility is kept, and the action is enabled only when a project exists and
 * chat can take an Agent-mode query. In performAiAction, the action stops early when preview
 * attachment is disallowed.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.AgentInvokerImpl
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import icons.SmlIcons
import javax.swing.Icon

/** Action to transform a compose preview. */
class TransformPreviewAction(overrideIcon: Icon? = null) :
  BaseComposePreviewAction(
    StudioGeminiBundle.message("designer.action.transform.ui.with.gemini"),
    icon =
      if (StudioFlags.COMPOSE_PREVIEW_AI_AGENTS_DROPDOWN.get()) {
        /**
         * With the dropdown flag on, the caller's icon is used even if it is null. Otherwise the
         * logo is always shown.
         */
        overrideIcon
      } else {
        SmlIcons.Logo
      },
  ) {

  private val logger = Logger.getInstance(TransformPreviewAction::class.java)

  override fun requiresMultiModalSupport(): Boolean = true

  override fun update(e: AnActionEvent) {
    super.update(e)
    // Return early so that a state the base update hid or disabled is not re-enabled below.
    if (!e.presentation.isEnabledAndVisible) {
      return
    }
    val project = e.project
    e.presentation.isEnabled =
      project != null && StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: throw IllegalStateException("Project is null.")
    if (!checkIfPreviewAttachingAllowed(project)) {
      logger.info("Preview attachment is not allowed")
      return
    }

    // The preview context is resolved before the balloon opens, and the send callback captures it.
    // A failed lookup throws here, and no balloon is shown.
    val context = getComposePreviewActionContext(e).getOrThrow()
    val dataContext: DataContext = e.dataContext
    showTransformBalloon(dataContext) { userQuery ->
      AgentInvokerImpl(project, context).invokeTransformPreviewAgent(userQuery)
    }
  }

  private fun showTransformBalloon(
    dataContext: DataContext,
    onSend: (userQuery: String) -> Unit,
  ) {
    // A fresh AgentInvokerImpl is created for each query sent from this balloon.
    ContextualEditorBalloon.contextualEditorBalloon(isSingleLine = false) {
        register(
          StudioGeminiBundle.message("designer.circle.to.fix.balloon.title"),
          SmlIcons.AskStudioBot,
          StudioGeminiBundle.message("designer.circle.to.fix.balloon.placeholder"),
          supportsImages = true,
        ) { userQuery ->
          onSend(userQuery)
        }
      }
      .show(dataContext)
  }
}
