// Stand-in for the host's look of toolbar buttons: how a toolbar paints a button's background.
package com.intellij.openapi.actionSystem.ex

import java.awt.Graphics
import javax.swing.JComponent

abstract class ActionButtonLook {
  /** Paints [component]'s background in [state]: [NORMAL], [POPPED] (the pointer over it) or [PUSHED]. */
  abstract fun paintBackground(g: Graphics, component: JComponent, state: Int)

  companion object {
    const val NORMAL = 0
    const val POPPED = 1
    const val PUSHED = -1
  }
}
