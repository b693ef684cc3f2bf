// Stand-in for the host's NonOpaquePanel helpers: making a component and its children transparent.
package com.intellij.ui.components.panels

import javax.swing.JComponent

object NonOpaquePanel {
  @JvmStatic fun setTransparent(c: JComponent) {
    c.isOpaque = false
    c.components.forEach { if (it is JComponent) setTransparent(it) }
  }
}
