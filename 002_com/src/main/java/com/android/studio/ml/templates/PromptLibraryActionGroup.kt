package com.android.studio.ml.templates

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.action.DefaultCodeSelectionExtractor
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

/**
 * Determines if the editor action should be available.
 */
fun isAllowed(e: AnActionEvent): Boolean =
  StudioBot.getInstance().isAvailable() &&
    StudioBotFlags.isPromptLibraryEnabled() &&
    GeminiEditorActionGroup.isActionAllowedByAiExclude(e)

/**
 * Determines if the action should even be visible based on current conditions (e.g.
 * currently has an open editor and code cursor).
 */
fun isVisible(e: AnActionEvent): Boolean {
  // If we're missing a project or editor then don't bother showing any options
  val project = e.project ?: return false
  // If any piece of context is missing, the action is hidden. The file must also resolve to a
  // MimeType.
  val editor = e.getData(CommonDataKeys.EDITOR) ?: return false
  val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return false
  val mimeType = MimeType.forVirtualFile(project, virtualFile) ?: return false

  val codeSelectionExtractor = CodeSelectionExtractor.getInstance(mimeType)

  // If selection is supported but no selection has been made then don't bother showing the option.
  val selection = CodeSelectionUtils.getSelectedTextOrNull(editor)
  // Only the default extractor needs a selection. Other extractors keep the action visible even
  // when nothing is selected.
  if (codeSelectionExtractor is DefaultCodeSelectionExtractor && selection == null) {
    return false
  }

  return true
}
