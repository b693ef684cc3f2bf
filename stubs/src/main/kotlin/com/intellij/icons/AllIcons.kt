// Stand-in for the host's platform icons, loaded from their resource paths.
package com.intellij.icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val QuickfixOffBulb: Icon = IconLoader.getIcon("/actions/quickfixOffBulb.svg", AllIcons::class.java)
  }
}
