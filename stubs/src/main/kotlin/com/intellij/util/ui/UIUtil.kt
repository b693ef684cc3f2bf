// Stand-in for the IDE's UI helpers: running on the Swing event thread, look and feel colours and icons, component images.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.SwingUtilities
import javax.swing.UIManager

object UIUtil {
  @JvmStatic fun invokeLaterIfNeeded(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
  @JvmStatic fun getQuestionIcon(): Icon = UIManager.getIcon("OptionPane.questionIcon")
  @JvmStatic fun getLabelInfoForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
  /**
   * The component is ignored here, so the image gets no HiDPI scaling, unlike the IDE, which
   * scales it for the component.
   */
  @JvmStatic fun createImage(component: Component?, width: Int, height: Int, type: Int) = BufferedImage(width.coerceAtLeast(1), height.coerceAtLeast(1), type)

  @JvmStatic fun setEnabledDeep(component: Component, enabled: Boolean) {
    component.isEnabled = enabled
    (component as? java.awt.Container)?.components?.forEach { setEnabledDeep(it, enabled) }
  }

  enum class FontColor { NORMAL, BRIGHTER }
}
