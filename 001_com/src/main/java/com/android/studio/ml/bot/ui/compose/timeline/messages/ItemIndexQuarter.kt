package com.android.studio.ml.bot.ui.compose.timeline.messages

/** Returns a quarter of the given value. */
class ItemIndexQuarter : (Int) -> Int {
    /**
     * Integer division truncates toward zero: 10 gives 2, 7 gives 1, -5 gives -1.
     */
    override fun invoke(value: Int): Int = value / 4
}
