package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ModelIssue
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionEventCompat
import com.intellij.openapi.actionSystem.DataContext

/** The amount of visible messages that we'll render at a given time. */
const val MAX_VISIBLE_MESSAGES_COUNT = 16

/**
 * Builds an event with an empty data context, so the action sees no project, editor or selection
 * data.
 */
private fun getActionEvent(action: AnAction): AnActionEvent =
  AnActionEventCompat.createFromAnAction(action, null, "", DataContext.EMPTY_CONTEXT)

/**
 * Merging is offered only for Java or Kotlin code; any other language yields null.
 */
fun getCodeMergerIfShouldShowMergeAction(chunk: SmlConversation.CodeChunk): JvmCodeMerger? =
  if (chunk.language.isJava() || chunk.language.isKotlin()) {
    JvmCodeMerger.getInstance()
  } else {
    null
  }

/**
 * The issue must be a PrivacyNotice; any other issue throws ClassCastException when invoked.
 */
private class DismissPrivacyNotice(val issue: ModelIssue) : () -> Unit {
  override fun invoke() {
    (issue as ModelIssue.PrivacyNotice).onDismiss.actionPerformed(getActionEvent(issue.onDismiss))
  }
}
