/*
 * A popup entry that jumps straight to a fixed history index, labelled with its one-based number
 * and shortened query.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.SmlBundle

/** Provides random access to any diff history element. */
class HistoryRandomAccessAction(diffHistory: DiffHistory, val index: Int) : HistoryNavigationAction(diffHistory, SmlBundle.message("sml.studiobot.diff.random.access", index + 1, diffHistory.entries[index].getDisplayQuery(MAX_HISTORY_DESCRIPTION_LENGTH))) {

  override fun getTargetPosition() = index

  override fun displayTextInToolbar() = true

  /**
   * The browse popup uses this to preselect the entry at the current position.
   */
  fun isCurrent() = index == diffHistory.position
}
