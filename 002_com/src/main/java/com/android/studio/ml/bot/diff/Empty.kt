package com.android.studio.ml.bot.diff

/** Empty representation of [DiffHistory], using a [position] of -1, which cannot be navigated to. */
internal object Empty : DiffHistory {
  override val entries = emptyList<DiffHistory.Entry>()
  override val position = -1

  override fun withPosition(newPosition: Int): DiffHistory {
    // There is no entry to move to, so only -1 is accepted.
    require(newPosition == -1) { "$newPosition is not a valid position for an empty history!" }
    return this
  }
}
