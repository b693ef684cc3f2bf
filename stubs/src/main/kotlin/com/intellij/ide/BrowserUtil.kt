// Stand-in for the host's web browser launcher.
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  /** Opens [url] in the system's browser. */
  @JvmStatic fun browse(url: String) = Desktop.getDesktop().browse(URI(url))
}
