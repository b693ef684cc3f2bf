package com.android.studio.ml.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import javax.swing.Icon

/** The icon a query reference shows. */
interface ReferenceIcon

/** A Swing icon painted as an [image]. */
class IconInfo(val image: ImageBitmap) : KeyedIcon

/** [icon] as an image, or null for an icon without a size. */
fun toIconInfoOrNull(icon: Icon, iconClass: Class<*>): KeyedIcon? =
  if (icon.iconWidth <= 0 || icon.iconHeight <= 0) null
  else BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
    .also { image -> image.createGraphics().also { icon.paintIcon(null, it, 0, 0) }.dispose() }
    .let { IconInfo(it.toComposeImageBitmap()) }
