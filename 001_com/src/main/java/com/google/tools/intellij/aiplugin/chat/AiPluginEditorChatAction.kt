package com.google.tools.intellij.aiplugin.chat

import com.android.studio.ml.bot.action.EditorChatAction
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.google.tools.intellij.aiplugin.verification.AiPluginStatusVerificationService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

/** Custom base class to override EditorChatAction's [isEnabled] and [isVisible] methods. */
abstract class AiPluginEditorChatAction : EditorChatAction() {

  /** An override that also checks the login and project state. */
  override fun isEnabled(e: AnActionEvent): Boolean {
    // The action stays disabled unless a project, an editor and a file are all present in the
    // event.
    val project = e.project ?: return false
    e.getData(CommonDataKeys.EDITOR) ?: return false
    val virtualFile = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return false
    val mimeType = MimeType.forVirtualFile(
      project,
      virtualFile
    ) ?: run {
      // A null result means there is no content context, and the prompt should not be shown.
      return false
    }

    // Login and project state are checked only after the base checks pass, because `&&`
    // short-circuits.
    return super.isEnabled(e) &&
        AiPluginStatusVerificationService.getInstance().verifyLoginAndProjectState()
  }

  /**
   * Always visible, so the action still shows when it is disabled.
   */
  override fun isVisible(e: AnActionEvent): Boolean {
    return true
  }
}
