// Stand-in for the host's shared icons: the copy icon.
package com.intellij.util

import com.intellij.icons.AllIcons

object PlatformIcons {
  @JvmField val COPY_ICON = AllIcons.Actions.Copy
}
