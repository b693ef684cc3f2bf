package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.State
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import java.nio.file.Path
import com.android.studio.ml.bot.Attachment.SupportedImageTypes as BotImageTypes

/** An image shown in the timeline; [path] is null for an image not backed by a file. */
sealed interface ImageAttachment : TypedAttachment {
  val path: Path?
  val painter: State<LoadablePainter>

  /** The image types the chat bot takes. */
  object SupportedImageTypes {
    val extensions: List<String> get() = BotImageTypes.mimeTypes.flatMap { BotImageTypes.extensionsForMimeTypeOrNull(it).orEmpty() }

    fun mimeTypeForExtensionOrNull(extension: String) = BotImageTypes.mimeTypeForExtensionOrNull(extension)
  }
}

/** A file chooser of images with [extensions], several at once where [multiple]. */
fun getImageFileChooserDescriptor(extensions: List<String>, multiple: Boolean): FileChooserDescriptor =
  FileChooserDescriptor(true, false, false, false, false, multiple).withExtensionFilter(*extensions.toTypedArray())
