package com.android.studio.ml.templates

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.action.DefaultCodeSelectionExtractor
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.vcs.getSafeCoroutineScope
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import kotlinx.coroutines.launch

/**
 * Determines if the editor action should be available.
 */
fun isAllowed(e: AnActionEvent): Boolean =
  StudioBot.getInstance().isAvailable &&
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

/**
 * The editor's menu of the prompt library: one action for each enabled template, which sends the
 * template to the chat with its macros (`$SELECTION`, `$CURRENT_FILE`) expanded from the editor.
 */
class PromptLibraryActionGroup : ActionGroup() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isAllowed(e) && isVisible(e)
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val project = e?.project ?: return emptyArray()
    return PromptTemplatesManager.getInstance(project).loadState().getEffectivePrompts(forPopup = true)
      .map { TemplateAction(it) }.toTypedArray()
  }

  private class TemplateAction(private val template: PromptTemplate) : AnAction(template.name) {
    override fun actionPerformed(e: AnActionEvent) {
      val project = e.project ?: return
      val editor = e.getData(CommonDataKeys.EDITOR) ?: return
      val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
      val context = PromptBuildingContext(project, editor, MimeType.forVirtualFile(project, file) ?: return, file)
      val query = PromptTemplateMacros.buildQuery(template, context)
      // Without context sharing nothing is sent: the query waits in the chat for the user.
      if (!StudioBot.getInstance().isContextAllowed(project)) {
        return StudioBot.getInstance().chat(project).stageChatQuery(query, StudioBot.RequestSource.EDITOR)
      }
      project.getSafeCoroutineScope().launch {
        project.service<BotToolWindowService>().sendQuery(PromptTemplateMacros.buildPrompt(template, context), query, null, true)
      }
    }
  }
}
