package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The image as PNG data. */
fun BufferedImage.toBlob(): Blob =
  Blob(ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray(), MimeType.PNG)
