/*
 * Builds the Gemini versions of the Compose preview AI actions, checking StudioFlags and what the
 * active model's transform service supports. When a feature is unavailable, the method returns
 * null so that no action is offered. For preview generation and transformation, the agentic flag
 * wins over the model-feature check.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.flags.ifEnabled
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.TransformService
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewAgentActionGroup
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewAgentsDropdownAction
import com.android.studio.ml.designer.compose.preview.agents.actions.FixRenderIssuesAction
import com.android.studio.ml.designer.compose.preview.agents.actions.FixVisualLintIssuesPanelAction
import com.android.studio.ml.designer.compose.preview.agents.actions.GenerateSingleComposePreviewForFileAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ScreenshotToCodeAction
import com.android.studio.ml.designer.compose.preview.agents.actions.TransformPreviewAction
import com.android.studio.ml.designer.compose.preview.transform.GenerateComposePreviewsForFileAction
import com.android.tools.adtui.actions.DropDownAction
import com.android.tools.idea.compose.preview.ComposeStudioBotActionFactory
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

/**
 * Gemini implementation of [ComposeStudioBotActionFactory], providing actions such as preview
 * generation, preview transformation and UI check fixes.
 */
class GeminiStudioBotActionFactory : ComposeStudioBotActionFactory {
  /**
   * The agentic flag is checked first, so when it is on, the model's GENERATE_COMPOSE_PREVIEW
   * support is never consulted.
   */
  override fun createPreviewGenerator(): AnAction? {
    if (StudioFlags.COMPOSE_PREVIEW_GENERATE_PREVIEW_AGENTIC.get()) {
      return GenerateSingleComposePreviewForFileAction()
    }
    if (isFeatureSupported(TransformService.Feature.GENERATE_COMPOSE_PREVIEW)) {
      return GenerateComposePreviewsForFileAction()
    }
    return null
  }

  override fun transformPreviewAction(): AnAction? {
    when {
      StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get() -> return TransformPreviewAction()
      // Fully qualified because the agents TransformPreviewAction imported above has the same
      // simple name.
      isFeatureSupported(TransformService.Feature.MULTIMODAL_PREVIEW_TRANSFORM) ->
        return com.android.studio.ml.designer.compose.preview.transform.TransformPreviewAction()
    }
    return null
  }

  override fun fixVisualLintIssuesAction(methodFqn: String): AnAction? {
    // Only the last dotted segment is passed, so "a.b.MyPreview" becomes "MyPreview"; a name
    // without dots passes unchanged.
    return StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.ifEnabled { FixVisualLintIssuesPanelAction(methodFqn.substringAfterLast(".")) }
  }

  override fun fixComposeRenderIssueAction(): AnAction? {
    return StudioFlags.COMPOSE_RENDER_ERROR_FIX_WITH_AI.ifEnabled { FixRenderIssuesAction() }
  }

  override fun previewAgentsDropDownAction(): DropDownAction? {
    // Any one of the three agent flags is enough to offer the dropdown; previewAgentsActionGroup
    // uses the same condition.
    if (!StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get() &&
        !StudioFlags.COMPOSE_PREVIEW_MATCH_UI_AGENT.get() &&
        !StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.get()) {
      return null
    }
    return ComposePreviewAgentsDropdownAction()
  }

  override fun previewAgentsActionGroup(): DefaultActionGroup? {
    if (!StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.get() &&
        !StudioFlags.COMPOSE_PREVIEW_MATCH_UI_AGENT.get() &&
        !StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.get()) {
      return null
    }
    return ComposePreviewAgentActionGroup()
  }

  /**
   * Always created, with no flag or model check here.
   */
  override fun screenshotToCodeAction(): AnAction {
    return ScreenshotToCodeAction()
  }

  private fun isFeatureSupported(feature: TransformService.Feature): Boolean {
    // Returns false when there is no active model or it has no transform service.
    return ActiveModelProvider.getInstance().modelProvider.value?.transformService?.supportsFeature(feature) ?: return false
  }
}
