// Stand-in for the host's supplier of an image filter for IconLoader.filterIcon.
package com.intellij.ui.icons

import java.awt.image.RGBImageFilter

interface RgbImageFilterSupplier {
  fun getFilter(): RGBImageFilter
}
