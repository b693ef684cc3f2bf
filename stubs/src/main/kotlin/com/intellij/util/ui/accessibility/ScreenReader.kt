// Stand-in for the IDE's screen reader support: on when the system property ide.support.screenreader is true.
package com.intellij.util.ui.accessibility

object ScreenReader {
  @JvmStatic fun isActive(): Boolean = java.lang.Boolean.getBoolean("ide.support.screenreader")
}
