// Stand-in for the host's JBDimension: a size whose values are scaled.
package com.intellij.util.ui

import com.intellij.ui.scale.JBUIScale.scale
import java.awt.Dimension

open class JBDimension(width: Int, height: Int) : Dimension(scale(width), scale(height)) {
  fun size() = Dimension(width, height)
}
