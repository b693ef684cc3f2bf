/*
 * Subclasses the mockup-to-code balloon controller for the match-UI flow. The project, scope and
 * image loader go to the base controller, and ImageLoaderImp is the default loader. This class
 * supplies the balloon's prompt text and hands each submitted image blob to the AgentInvoker's
 * match-UI-to-target-image agent.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.AgentInvoker
import com.android.tools.idea.studiobot.Blob
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import unnamed.ImageLoader
import unnamed.ImageLoaderImp

/**
 * Implementation of [AbstractMockupToCodeBalloonController] for showing balloon for adding target
 * image for UI to Code generation
 */
internal class MatchUiToImageController(
  project: Project,
  scope: CoroutineScope,
  private val agentInvoker: AgentInvoker,
  imageLoader: ImageLoader = ImageLoaderImp(project),
): AbstractMockupToCodeBalloonController(project, scope, imageLoader) {
  override fun onBlobSubmit(imageBlob: Blob) {
    // The blob is forwarded as is, with no checks in this class.
    agentInvoker.invokeMatchUiToTargetImageAgent(imageBlob)
  }

  override fun attachImageMessage(): String {
    return StudioGeminiBundle.message("image.to.code.balloon.match.ui.with.design")
  }
}
