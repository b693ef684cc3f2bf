package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.flags.ifEnabled
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.actionSystem.DefaultActionGroup

/** The Compose Preview agent actions whose flags are on, as a group shown without the dropdown. */
internal class ComposePreviewAgentActionGroup :
  DefaultActionGroup(
    listOfNotNull(
      StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.ifEnabled { TransformPreviewAction() },
      StudioFlags.COMPOSE_PREVIEW_MATCH_UI_AGENT.ifEnabled { MatchUiToTargetImageAction() },
      StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.ifEnabled { FixVisualLintIssuesPreviewAction() },
    )
  )
