// Stand-in for the Compose Preview's point for the assistant's preview actions; the host's preview (ComposePreviewEditor.kt) asks it.
package com.android.tools.idea.compose.preview

import com.android.tools.adtui.actions.DropDownAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Only screenshotToCodeAction is non-null; the preview pane skips null agent drop-downs and
 * groups.
 */
interface ComposeStudioBotActionFactory {
  fun createPreviewGenerator(): AnAction?

  fun transformPreviewAction(): AnAction?

  fun fixVisualLintIssuesAction(methodFqn: String): AnAction?

  fun fixComposeRenderIssueAction(): AnAction?

  fun previewAgentsDropDownAction(): DropDownAction?

  fun previewAgentsActionGroup(): DefaultActionGroup?

  fun screenshotToCodeAction(): AnAction

  companion object {
    val EP_NAME = ExtensionPointName.create<ComposeStudioBotActionFactory>("com.android.tools.idea.compose.preview.composeStudioBotActionFactory")
  }
}
