// Stand-in for the host's speed search highlighting; the popups here have no speed search, so there is nothing to highlight.
package com.intellij.ui.speedSearch

import javax.swing.JComponent

object SpeedSearchUtil {
  @JvmStatic fun applySpeedSearchHighlighting(speedSearchEnabledComponent: JComponent, coloredComponent: JComponent, mainTextOnly: Boolean, selected: Boolean) {}
}
