package com.android.studio.ml.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Component
import java.awt.Insets
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.UIManager

fun Insets.getHorizontal() = left + right
fun Insets.getVertical() = top + bottom

/** Runs [action] with the component after each resize; [once]: after the first only. */
fun Component.whenSizeChanges(once: Boolean = false, action: (Component) -> Unit) =
  addComponentListener(object : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
      if (once) removeComponentListener(this)
      action(e.component)
    }
  })

/** Runs [action] after each look-and-feel change until [disposable] is disposed. */
fun afterLaFChanges(disposable: Disposable, action: () -> Unit) {
  val l = PropertyChangeListener { if (it.propertyName == "lookAndFeel") action() }
  UIManager.addPropertyChangeListener(l)
  Disposer.register(disposable) { UIManager.removePropertyChangeListener(l) }
}
