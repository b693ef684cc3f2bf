// Stand-in for the host's actions shown in toolbars as components of their own.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent

  fun updateCustomComponent(component: JComponent, presentation: Presentation) {}
}
