// Stand-in for the host's registry option descriptor: it offers a restart when a changed option needs one, and no option of this host does.
package com.intellij.ide.ui

import javax.swing.JComponent

object RegistryBooleanOptionDescriptor {
  @JvmStatic fun suggestRestartIfNecessary(parentComponent: JComponent?) {}
}
