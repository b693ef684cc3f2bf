// Stand-in for the host's look of the window header's toolbar buttons: flat, filled only under the pointer or pressed.
package com.intellij.openapi.wm.impl.customFrameDecorations.header.toolbar

import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import java.awt.Color
import java.awt.Graphics
import javax.swing.JComponent

open class HeaderToolbarButtonLook : ActionButtonLook() {
  override fun paintBackground(g: Graphics, component: JComponent, state: Int) {
    if (state == NORMAL) return
    g.color = if (state == PUSHED) Color(120, 150, 200) else Color(200, 215, 235)
    g.fillRoundRect(0, 0, component.width, component.height, 8, 8)
  }
}
