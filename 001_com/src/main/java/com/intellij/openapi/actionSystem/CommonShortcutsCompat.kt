package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

/** Shortcut sets the host's CommonShortcuts doesn't offer in every version. */
object CommonShortcutsCompat {
  @JvmStatic val insert: ShortcutSet = CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0))
}
