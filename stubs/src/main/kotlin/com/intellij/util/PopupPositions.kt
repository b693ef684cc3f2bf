// Stand-in for the host's popup placement: the middle of the focused component.
package com.intellij.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import java.awt.KeyboardFocusManager
import java.awt.Point

fun getBestPopupPosition(context: DataContext): RelativePoint =
  KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner.let { RelativePoint(it, Point((it?.width ?: 0) / 2, (it?.height ?: 0) / 2)) }
