package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle
import com.intellij.icons.AllIcons

/** Navigates to the previous entry in the diff history. */
class HistoryBackAction(diffHistory: DiffHistory) : HistoryNavigationAction(diffHistory, SmlBundle.message("sml.studiobot.diff.back"), AllIcons.General.ArrowLeft) {

  /**
   * From position 0 this yields -1, which update treats as out of range and disables.
   */
  override fun getTargetPosition() = diffHistory.position - 1
}
