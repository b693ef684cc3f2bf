package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.parse.fromLanguage
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.prompts.buildPrompt
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.psi.PsiManager

/**
 * An editor action that asks the chat about the selected code, or the block at the caret: its query prefix, then the
 * code, after its preamble and with its context. Without context sharing the query waits in the chat for the user.
 */
abstract class EditorChatAction : EditorCodeAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val psiFile = runReadAction { PsiManager.getInstance(project).findFile(file) } ?: return
    val mimeType = MimeType.fromLanguage(psiFile.language) ?: return
    val extractor = CodeSelectionExtractor.getInstance(mimeType)
    val code = extractor.getApplicableCodeFrom(editor) ?: return
    val prefix = getQueryPrefix(project, mimeType) ?: ""
    val query = "$prefix\n```\n$code\n```"
    if (!StudioBot.getInstance().isContextAllowed(project)) {
      StudioBot.getInstance().chat(project).stageChatQuery(query, StudioBot.RequestSource.EDITOR)
      return
    }
    val context = extractor.extractSurroundingPsiElement(editor)?.let { getContext(project, code, it) }
    val prompt = buildPrompt(project) {
      getPreamble(mimeType)?.let { systemMessage { text(it, emptyList()) } }
      userMessage {
        text(prefix, emptyList())
        code(code, psiFile.language, listOf(file))
        context?.let { text(it.contextDescription, emptyList()); it.relevantCode.forEach { c -> code(c, psiFile.language, emptyList()) } }
      }
    }
    project.service<BotToolWindowService>().sendQuery(prompt, query, null, true)
  }
}
