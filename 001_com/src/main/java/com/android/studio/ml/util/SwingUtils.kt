package com.android.studio.ml.util

import java.awt.Component
import javax.swing.AbstractButton

/** Runs [action] each time the button is clicked (or pressed by keyboard). */
fun AbstractButton.onClickAction(action: () -> Unit) = addActionListener { action() }

/** Lays [component] out again and repaints it. */
fun revalidateAndRepaint(component: Component) {
  component.revalidate()
  component.repaint()
}

@JvmName("revalidateAndRepaintThis")
fun Component.revalidateAndRepaint() = revalidateAndRepaint(this)
