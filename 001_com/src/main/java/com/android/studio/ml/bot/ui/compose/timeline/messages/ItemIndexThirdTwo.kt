package com.android.studio.ml.bot.ui.compose.timeline.messages

/** Returns a third of the given value. */
class ItemIndexThirdTwo : (Int) -> Int {
    /**
     * Truncates toward zero, like ItemIndexThirdOne: 10 gives 3, 2 gives 0.
     */
    override fun invoke(value: Int): Int = value / 3
}
