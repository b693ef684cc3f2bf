// Stand-in for the host's web browser launcher.
package com.intellij.ide

import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  /**
   * What opens a page: the system's browser unless set otherwise; where the desktop offers none, the browser command that the
   * `BROWSER` environment variable names, else `xdg-open`.
   */
  @JvmStatic var opener: (String) -> Unit = {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(it))
    else ProcessBuilder(System.getenv("BROWSER") ?: "xdg-open", it).inheritIO().start()
  }

  /** Opens [url]. */
  @JvmStatic fun browse(url: String) = opener(url)
}
