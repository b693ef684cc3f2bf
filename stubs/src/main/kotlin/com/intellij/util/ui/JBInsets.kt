// Stand-in for the host's JBInsets: insets whose values are scaled.
package com.intellij.util.ui

import com.intellij.ui.scale.JBUIScale.scale
import java.awt.Insets
import java.awt.Rectangle

open class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(scale(top), scale(left), scale(bottom), scale(right)) {
  /** These insets before scaling. */
  val unscaled: Insets get() = scale(1f).let { f -> Insets((top / f).toInt(), (left / f).toInt(), (bottom / f).toInt(), (right / f).toInt()) }

  companion object {
    @JvmStatic fun create(vertical: Int, horizontal: Int) = JBInsets(vertical, horizontal, vertical, horizontal)
    /** Wraps insets that are already scaled. */
    @JvmStatic fun create(insets: Insets): JBInsets = insets as? JBInsets ?: JBInsets(0, 0, 0, 0).also {
      it.set(insets.top, insets.left, insets.bottom, insets.right)
    }
    @JvmStatic fun emptyInsets() = JBInsets(0, 0, 0, 0)
    @JvmStatic fun removeFrom(rect: Rectangle, insets: Insets?) {
      if (insets == null) return
      rect.x += insets.left
      rect.y += insets.top
      rect.width -= insets.left + insets.right
      rect.height -= insets.top + insets.bottom
    }
  }
}
