// Stand-in for the host's status bar widget manager: keeps a widget for each available factory and tells the status bar of changes.
package com.intellij.openapi.wm.impl.status.widget

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory

class StatusBarWidgetsManager(private val project: Project) {
  /** The widgets shown, by their factory. */
  val widgets = LinkedHashMap<StatusBarWidgetFactory, StatusBarWidget>()

  /** Told after each update; the host's status bar shows the widgets again. */
  var onChange: () -> Unit = {}

  /** Makes or drops the widget of each registered factory, as it is available or not. */
  fun updateAllWidgets() = StatusBarWidgetFactory.EP_NAME.extensionList.forEach(::update)

  /** Makes or drops the widget of the factories of class [factoryClass], and shows them again. */
  fun updateWidget(factoryClass: Class<out StatusBarWidgetFactory>) =
    StatusBarWidgetFactory.EP_NAME.extensionList.filter { factoryClass.isInstance(it) }.forEach(::update)

  private fun update(factory: StatusBarWidgetFactory) {
    val available = factory.isAvailable(project)
    synchronized(widgets) {
      val widget = widgets[factory]
      if (available && widget == null) widgets[factory] = factory.createWidget(project)
      if (!available && widget != null) factory.disposeWidget(widgets.remove(factory)!!)
    }
    onChange()
  }
}
