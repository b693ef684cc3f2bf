// Stand-in for the host's text antialiasing setting: antialiased text.
package com.intellij.ide.ui

import java.awt.RenderingHints

object AntialiasingType {
  @JvmStatic fun getAAHintForSwingComponent(): Any = RenderingHints.VALUE_TEXT_ANTIALIAS_ON
}
