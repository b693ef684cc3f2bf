/*
 * Picks two actions out of a diff viewer's action list, the expand-by-default toggle and the
 * editor settings action, to build a compact toolbar.
 */
@file:JvmName("BotDiffViewersKt")

package com.android.studio.ml.bot.diff

import com.intellij.diff.actions.impl.SetEditorSettingsAction
import com.intellij.diff.tools.util.base.TextDiffViewerUtil
import com.intellij.openapi.actionSystem.AnAction

private const val IS_EXPAND_BY_DEFAULT = false

/**
 * single() throws unless each action type appears exactly once in the list; the result keeps the
 * toggle first.
 */
internal fun takeCompactLookActions(actions: List<AnAction>): List<AnAction> =
  mutableListOf<AnAction>(
    actions.filterIsInstance<TextDiffViewerUtil.ToggleExpandByDefaultAction>().single(),
    actions.filterIsInstance<SetEditorSettingsAction>().single()
  )
