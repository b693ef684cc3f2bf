/*
 * Builds a dropdown action group whose children are AI agent actions, each added only if its
 * feature flag is enabled when the dropdown is constructed. On every update the dropdown hides and
 * disables itself when none of its children are visible for the current event.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.flags.ifEnabled
import com.android.studio.ml.StudioGeminiBundle
import com.android.tools.adtui.actions.DropDownAction
import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.actionSystem.ActionGroupUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import icons.SmlIcons

/**
 * Dropdown that lists all the Compose Preview Agent actions available under
 * the Compose Preview surface
 */
internal class ComposePreviewAgentsDropdownAction :
    DropDownAction(StudioGeminiBundle.message("designer.action.gemini.actions.dropdown"), null, SmlIcons.AiAction) {
    /**
     * The flags are checked once per dropdown instance, so a flag changed later does not add or
     * remove children of a dropdown that already exists.
     */
    init {
        StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC.ifEnabled {
            add(TransformPreviewAction())
        }

        StudioFlags.COMPOSE_PREVIEW_MATCH_UI_AGENT.ifEnabled {
            add(MatchUiToTargetImageAction())
        }

        StudioFlags.COMPOSE_UI_CHECK_FIX_WITH_AI.ifEnabled {
            add(FixVisualLintIssuesPreviewAction())
        }
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        // Without this, the dropdown would still appear when no flag added a child or when every
        // added child is hidden.
        e.presentation.setEnabledAndVisible(ActionGroupUtil.getVisibleActions(this, e).isNotEmpty())
    }
}
