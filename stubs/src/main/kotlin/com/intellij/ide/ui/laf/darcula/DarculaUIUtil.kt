// Stand-in for the host's look-and-feel metrics: the width of focus rings.
package com.intellij.ide.ui.laf.darcula

import com.intellij.ui.scale.JBUIScale

object DarculaUIUtil {
  /** Width of a focus ring, scaled. */
  @JvmField val BW = Width(2f)

  class Width(private val value: Float) {
    val float: Float get() = JBUIScale.scale(value)
  }
}
