/*
 * Routes clipboard or drag-and-drop contents to attachment or text callbacks. The IDE paste action
 * and the Swing TransferHandler both end in the private performPaste(Transferable), which checks
 * flavors in a fixed order: image, then file list, then string. Images are encoded to PNG on the
 * IO dispatcher and handed over on the EDT, while files and text are delivered at once on the
 * calling thread. Enablement checks test the same flavors, so the action is only enabled for
 * content that performPaste can handle.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.bot.Attachment
import com.android.tools.idea.studiobot.MimeType
import com.intellij.ide.PasteProvider as IdePasteProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.TransferHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Provides a custom paste provider to support pasting attachments
 *
 * @param scope stop jobs if the provider coroutine scope is canceled
 * @param onAttachmentPaste callback when adding a new attachment
 * @param onStringPaste callback with the pasted text
 * @param supportsAttachments indicates whether attachments are supported
 * @param clipboardContentsProvider supplies the current clipboard contents
 */
class PasteProvider (
  private val scope: CoroutineScope,
  private val onAttachmentPaste: (Attachment) -> Unit,
  private val onStringPaste: (String) -> Unit,
  private val supportsAttachments: () -> Boolean,
  private val clipboardContentsProvider: () -> Transferable? = { CopyPasteManager.getInstance().contents }
) : IdePasteProvider {
  // With BGT, the enablement checks that read the clipboard are evaluated off the EDT.
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  // Returns true once a branch accepts the data. For images, true only means encoding was started,
  // and if encoding or fromBlobOrNull fails, no callback ever runs.
  private fun performPaste(transferable: Transferable): Boolean {
    if (supportsAttachments() && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
      val image = transferable.getTransferData(DataFlavor.imageFlavor) as? BufferedImage
      return if (image != null) {
        scope.launch(Dispatchers.IO) {
          val outputByteArray = ByteArrayOutputStream()
          ImageIO.write(image, "PNG", outputByteArray)
          val attachment = Attachment.fromBlobOrNull(outputByteArray.toByteArray(), MimeType.PNG) ?: return@launch
          withContext(Dispatchers.EDT) {
            onAttachmentPaste(attachment)
          }
        }
        true
      }
      else false
    } else if (supportsAttachments() && transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
      // Data that is not a list is treated as empty, so the paste reports false.
      val list = transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*> ?: emptyList<Any?>()
      val files = list.filterIsInstance<File>()
        .filter { Attachment.SupportedImageTypes.isSupportedImageFileExtension(it.extension) }
        .map { Attachment.LocalImage(it.toPath()) }
      files.forEach(onAttachmentPaste)
      // When no file passes the extension filter, this returns false, and the string flavor is not
      // tried even if it is present.
      return files.isNotEmpty()
    } else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
      val s = transferable.getTransferData(DataFlavor.stringFlavor) as? String
      return if (s != null) {
        onStringPaste(s)
        true
      }
      else false
    }
    return false
  }

  override fun performPaste(dataContext: DataContext) {
    // An empty clipboard does nothing, and the Boolean result of the inner call is dropped.
    val transferable = clipboardContentsProvider.invoke() ?: return
    performPaste(transferable)
  }

  // Always true. Whether paste can actually run is decided by isPasteEnabled.
  override fun isPastePossible(dataContext: DataContext) = true

  // Uses the same flavor tests as performPaste, so paste is enabled only for data that can be
  // consumed.
  private fun isPasteEnabled(transferable: Transferable) =
    (supportsAttachments() && transferable.isAttachmentType())
    || transferable.isDataFlavorSupported(DataFlavor.stringFlavor)

  override fun isPasteEnabled(dataContext: DataContext): Boolean {
    val transferable = clipboardContentsProvider.invoke() ?: return false
    return isPasteEnabled(transferable)
  }

  internal fun asTransferHandler() = object : TransferHandler() {
    override fun canImport(support: TransferSupport?): Boolean {
      if (support == null) return false
      val transferable = support.transferable
      if (!isPasteEnabled(transferable)) return false
      // Forcing COPY asks the drag source to keep its data rather than move it.
      support.dropAction = COPY
      return true
    }

    override fun importData(support: TransferSupport?): Boolean {
      if (support == null) return false
      val transferable = support.transferable ?: return false
      // The Boolean result tells Swing whether the drop was accepted.
      return performPaste(transferable)
    }
  }
}
