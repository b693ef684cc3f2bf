// Stand-in for the host's keymap helpers: the keys the host binds to actions, by action id, and their text.
package com.intellij.openapi.keymap

import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.KeyStroke

object KeymapUtil {
  val shortcuts = ConcurrentHashMap<String, KeyStroke>()
  fun getPrimaryShortcut(actionId: String): KeyStroke? = shortcuts[actionId]
  fun getShortcutText(shortcut: KeyStroke): String =
    listOf(InputEvent.getModifiersExText(shortcut.modifiers), KeyEvent.getKeyText(shortcut.keyCode)).filter { it.isNotEmpty() }.joinToString("+")
}
