// Stand-in for the host's BorderLayoutPanel: a JPanel with a BorderLayout and adders per side (which bypass overridden add methods).
package com.intellij.util.ui.components

import com.intellij.ui.scale.JBUIScale.scale
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.JPanel

open class BorderLayoutPanel @JvmOverloads constructor(hgap: Int = 0, vgap: Int = 0) : JPanel(BorderLayout(scale(hgap), scale(vgap))) {
  fun addToCenter(comp: Component) = apply { addImpl(comp, BorderLayout.CENTER, -1) }
  fun addToTop(comp: Component) = apply { addImpl(comp, BorderLayout.NORTH, -1) }
  fun addToBottom(comp: Component) = apply { addImpl(comp, BorderLayout.SOUTH, -1) }
  fun addToLeft(comp: Component) = apply { addImpl(comp, BorderLayout.WEST, -1) }
  fun addToRight(comp: Component) = apply { addImpl(comp, BorderLayout.EAST, -1) }
  fun withPreferredSize(width: Int, height: Int) = apply { preferredSize = Dimension(scale(width), scale(height)) }
}
