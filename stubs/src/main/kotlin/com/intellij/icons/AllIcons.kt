// Stand-in for the host's icon set AllIcons: blank 16×16 icons.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
  object General {
    @JvmField val ProjectConfigurable = blank()
  }
}
