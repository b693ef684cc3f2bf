// Stand-in for the host's RelativePoint: a point in a component's coordinates, convertible to the screen's.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class RelativePoint(val component: Component?, private val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)

  val screenPoint: Point
    get() = Point(point).also { if (component != null && component.isShowing) SwingUtilities.convertPointToScreen(it, component) }

  companion object {
    @JvmStatic fun fromScreen(screenPoint: Point) = RelativePoint(null, Point(screenPoint))
  }
}
