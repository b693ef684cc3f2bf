package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/** Offsets the icon vertically by the current animated offset. */
class AnimatedIconOffset(
    private val animatedIconOffsetYDelegate: State<Int>,
) : (Density) -> IntOffset {
    /**
     * The State is read on every call, giving the latest animated value; x stays 0.
     */
    override fun invoke(density: Density): IntOffset = IntOffset(0, animatedIconOffsetYDelegate.value)
}
