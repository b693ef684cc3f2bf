// Stand-in for the host's UI scale: the user scale factor from the system property ide.ui.scale (1 by default).
package com.intellij.ui.scale

object JBUIScale {
  private val factor = System.getProperty("ide.ui.scale")?.toFloatOrNull() ?: 1f
  @JvmStatic fun scale(i: Int): Int = (i * factor).toInt()
  @JvmStatic fun scale(f: Float): Float = f * factor
}
