package com.android.studio.ml.bot.diff

/**
 * Non-empty implementation of [DiffHistory], requiring [position] to be in range of [entries].
 * [Empty] should be used for the empty representation.
 */
internal data class DiffHistoryImpl(override val entries: List<DiffHistory.Entry>, override val position: Int) : DiffHistory {

  init {
    // An empty entries list always fails here; use Empty instead.
    require(position in entries.indices) { "Position $position outside valid range of ${entries.indices}!" }
  }

  /**
   * copy reruns init, so an out-of-range position throws. The same position returns this instance.
   */
  override fun withPosition(newPosition: Int) = if (newPosition == position) this else copy(position = newPosition)
}
