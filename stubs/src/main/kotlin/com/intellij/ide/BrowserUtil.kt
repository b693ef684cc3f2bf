// Stand-in for the host's web browser launcher.
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  /** What opens a page: the system's browser unless set otherwise. */
  @JvmStatic var opener: (String) -> Unit = { Desktop.getDesktop().browse(URI(it)) }

  /** Opens [url]. */
  @JvmStatic fun browse(url: String) = opener(url)
}
