// Stand-in for the host's listener shortcuts: key presses on a component.
package com.intellij.openapi.observable.util

import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

fun Component.whenKeyPressed(listener: (KeyEvent) -> Unit) = addKeyListener(object : KeyAdapter() {
  override fun keyPressed(e: KeyEvent) = listener(e)
})
