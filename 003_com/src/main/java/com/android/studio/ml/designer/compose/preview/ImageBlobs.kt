package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The image as PNG data. */
fun getImageBytes(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

/** The image as PNG data. */
fun BufferedImage.toBlob(): Blob = Blob(getImageBytes(this), MimeType.PNG)
