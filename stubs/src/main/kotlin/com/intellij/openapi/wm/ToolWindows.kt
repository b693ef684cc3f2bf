// Stand-in for the host's window management: ToolWindow, ToolWindowFactory, ToolWindowManager, IdeFocusManager.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.awt.Component
import javax.swing.JComponent
import javax.swing.SwingUtilities

interface ToolWindow {
  val id: String
  val component: JComponent
  val contentManager: ContentManager
  val isVisible: Boolean
  fun show()
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  fun shouldBeAvailable(project: Project) = true
}

abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}

open class IdeFocusManager {
  /**
   * Ignores forced; the platform's version returns an ActionCallback.
   */
  open fun requestFocus(c: Component, forced: Boolean) { c.requestFocusInWindow() }
  /**
   * Just invokeLater, without the platform's wait for pending focus requests.
   */
  open fun doWhenFocusSettlesDown(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  companion object {
    private val instance = IdeFocusManager()
    @JvmStatic fun getGlobalInstance() = instance
  }
}
