package com.android.studio.ml

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Turns a model provider's failures into [ModelError]s the user is shown, and their action keys into actions. */
interface ErrorHandler {
  /** Where the failure happened. */
  enum class ErrorSource { Chat, Onboarding }

  /** Null when [t] is no error the user should see. */
  fun convertExceptionToModelError(t: Throwable, errorSource: ErrorSource = ErrorSource.Chat): ModelError?

  /** The actions for [ModelError.actions]; keys this handler doesn't know give none. */
  fun convertKeysToActions(keys: List<String>): List<AnAction> = emptyList()

  companion object {
    /** One action per link, opening its page. */
    fun convertHelpLinksToActions(links: List<ModelError.HelpLink>): List<AnAction> =
      links.map { link -> object : AnAction(link.title) { override fun actionPerformed(e: AnActionEvent) = BrowserUtil.browse(link.url) } }
  }
}
