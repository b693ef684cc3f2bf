package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.parse.language
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.annotations.VisibleForTesting

/**
 * Base action for actions that deal with editor code selections
 *
 * Subclass this to create a new action that will send an appropriately crafted
 * query to Studio Bot.
 */
abstract class EditorCodeAction : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = isVisible(e)
    e.presentation.isEnabled = isEnabled(e)
  }

  /**
   * Whether the action is visible.
   *
   * Display a selection toolbar action if an editor is active, and there is a
   * code language that we support.
   */
  open fun isVisible(e: AnActionEvent): Boolean {
    // The group-level check comes first, so no editor data is read while the whole group is
    // hidden.
    if (!GeminiEditorActionGroup.isEditorActionGroupVisible(e)) return false

    // A missing editor, editor language or project hides the action, because the support check
    // needs both language and project.
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return false
    val language = editor.language ?: return false
    val project = e.project ?: return false
    return isSupportedLanguage(project, language)
  }

  /** Whether the action is enabled. */
  open fun isEnabled(e: AnActionEvent): Boolean {
    // Enabled implies visible, so an action blocked by the AI exclude check stays visible but
    // disabled.
    return isVisible(e) && GeminiEditorActionGroup.isActionAllowedByAiExclude(e)
  }

  /** Whether the specified language is supported. */
  abstract fun isSupportedLanguage(project: Project, language: MimeType): Boolean

  /** Returns the text query prefix (e.g. verb, adjective, etc). */
  abstract fun getQueryPrefix(project: Project, language: MimeType): String?

  /** Returns the text query preamble. Default is no preamble. */
  open fun getPreamble(language: MimeType): String? = null

  /** Returns the context for this query. Default is no context. */
  @VisibleForTesting
  open fun getContext(
    project: Project,
    codeSelection: String,
    surroundingPsiElement: PsiElement,
  ): GatheredContext? = null
}
