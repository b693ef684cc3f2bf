// Stand-in for the host's rectangle edge accessors (left, top, right, bottom).
package com.intellij.codeInsight.codeVision.ui.popup.layouter

import java.awt.Rectangle

val Rectangle.left get() = x
val Rectangle.top get() = y
val Rectangle.right get() = x + width
val Rectangle.bottom get() = y + height
