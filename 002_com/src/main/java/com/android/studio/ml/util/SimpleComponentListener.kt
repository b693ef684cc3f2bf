package com.android.studio.ml.util

import androidx.compose.runtime.internal.StabilityInferred

import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener

// Component listener with no-op defaults, so subclasses only override the events they need.
@StabilityInferred(parameters = 1)
abstract class SimpleComponentListener: ComponentListener {
  /**
   * All four handlers are empty, so an override needs no super call because nothing happens here.
   */
  override fun componentResized(e: ComponentEvent) {
  }

  override fun componentMoved(e: ComponentEvent) {
  }

  override fun componentShown(e: ComponentEvent) {
  }

  override fun componentHidden(e: ComponentEvent) {
  }
}
