// Stand-in for the host's colour scheme look-up: the colours the host's scheme sets (none in its plain editor).
package com.intellij.openapi.editor.colors

import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

object EditorColorsUtil {
  val scheme = ConcurrentHashMap<ColorKey, Color>()
  fun getGlobalOrDefaultColor(key: ColorKey): Color? = scheme[key]
}
