package com.android.studio.ml.bot.ui.compose.timeline.messages

/** Returns a third of the given value. */
class ItemIndexThirdOne : (Int) -> Int {
    /**
     * Integer division truncates toward zero: 9 gives 3, 8 gives 2, -4 gives -1.
     */
    override fun invoke(value: Int): Int = value / 3
}
