// Stand-in for the host's status bar widgets: factories registered on com.intellij.statusBarWidgetFactory, and the widgets they make; the host's status bar shows a custom widget's component.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

interface StatusBarWidgetFactory {
  val id: String
  val displayName: String
  fun isAvailable(project: Project): Boolean = true
  fun createWidget(project: Project): StatusBarWidget
  fun disposeWidget(widget: StatusBarWidget) = Disposer.dispose(widget)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<StatusBarWidgetFactory>("com.intellij.statusBarWidgetFactory")
  }
}

interface StatusBarWidget : Disposable {
  fun ID(): String
  override fun dispose() {}
}

/** A widget that draws itself. */
interface CustomStatusBarWidget : StatusBarWidget {
  fun getComponent(): JComponent
}
