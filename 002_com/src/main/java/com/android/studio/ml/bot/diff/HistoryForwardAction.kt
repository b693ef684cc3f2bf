package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.intellij.icons.AllIcons

/** Navigates to the next entry in the diff history. */
class HistoryForwardAction(diffHistory: DiffHistory) : HistoryNavigationAction(diffHistory, SmlBundle.message("sml.studiobot.diff.forward"), AllIcons.General.ArrowRight) {
  /**
   * At the last entry this yields size, which is outside 0..<size and disables the action.
   */
  override fun getTargetPosition() = diffHistory.position + 1
}
