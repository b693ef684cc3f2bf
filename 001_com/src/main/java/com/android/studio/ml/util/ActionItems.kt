package com.android.studio.ml.util

import com.android.tools.idea.studiobot.ActionItem
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project

/** A button named as [action] (or [key] if it has no text) that performs it in [project]. */
fun convertAnActionToActionItem(action: AnAction, key: String, project: Project): ActionItem =
  ActionItem.Button(action.templateText ?: key) {
    action.actionPerformed(AnActionEvent.createEvent(action, { if (it == CommonDataKeys.PROJECT.name) project else null }, null, "ChatError", ActionUiKind.NONE, null))
  }
