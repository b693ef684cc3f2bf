package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.lazy.LazyListState

/**
 * Returns true if the list is scrollable forward (i.e., not at the bottom).
 * Used to show the "Scroll to Bottom" button.
 */
internal class ScrollToBottomVisible(private val listState: LazyListState) : () -> Boolean {
  /**
   * False at the end of the list, including when all content fits without scrolling.
   */
  override fun invoke(): Boolean = listState.canScrollForward
}
